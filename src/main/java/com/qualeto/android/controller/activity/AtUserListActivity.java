/*
 * Lets the user pick one listed user and hands that screen name back to the calling activity as
 * the "friendName" extra with RESULT_OK, then closes.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.view.TopBar;

/**
 * \@某人：从关注的人中选择一位，把他的名字交回编辑页
 */
public class AtUserListActivity extends AbstractUserSelectionListActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.select_friend));
	}

	@Override
	protected void onUserItemClick(String screenName) {
		Intent intent = new Intent();
		intent.putExtra("friendName", screenName);
		setResult(RESULT_OK, intent);
		finish();
	}
}
