package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

/**
 * 写私信时选择收信人：选中一位关注的人后打开与他的对话
 */
public abstract class BasePrivateMsgReceiverListActivity extends AbstractUserSelectionListActivity {

	@Override
	protected void onUserItemClick(String screenName) {
		Bundle bundle = new Bundle();
		bundle.putString("screenName", screenName);
		// the conversation answers in our place: RESULT_OK once a message is sent
		startActivity(Utils.createIntent(this, R.string.uri_message_detail_component, bundle)
				.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));

		finish();
	}
}
