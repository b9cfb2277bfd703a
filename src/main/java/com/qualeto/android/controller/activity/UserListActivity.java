/*
 * Lists the users who liked either an item or a comment, and opens a user's page when one is
 * tapped. The startFrom method packs the id and the id type into the intent that the base activity
 * reads.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UserListIdType;
import com.qualeto.android.view.TopBar;

public class UserListActivity extends BaseUserListActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		// Any id type other than ITEM_ID is treated as a comment, so a new enum value would get
		// the comment title.
		topBar.setTitle(getString(userListIdType == UserListIdType.ITEM_ID ? R.string.users_like_it : R.string.users_like_comment));
	}

	@Override
	public void clickOnUser(View view) {
		// Each user row must carry that user's id as a String tag, or this cast fails.
		UserActivity.startFrom(this, (String) view.getTag());
	}

	public static void startFrom(Context context, String id, UserListIdType userListIdType) {
		Intent intent = new Intent(context, UserListActivity.class);
		// These extra keys must match the names the base activity reads back.
		intent.putExtra("id", id);
		intent.putExtra("userListIdType", userListIdType);
		context.startActivity(intent);
	}
}
