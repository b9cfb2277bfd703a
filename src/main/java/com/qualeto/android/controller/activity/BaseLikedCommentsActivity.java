/*
 * Liked-comments list built on the user-updates screen: startFrom opens it with the
 * COMMENT_LIKED_BY update type, and taps on users or comments are routed from here.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.BaseCommentHandler;
import com.qualeto.android.model.domain.UserUpdateType;

public abstract class BaseLikedCommentsActivity extends BaseUserUpdatesActivity {
	private BaseCommentHandler commentHandler;

	public static void startFrom(final Context from, final String screenName) {
		startFrom(from, screenName, UserUpdateType.COMMENT_LIKED_BY);
	}

	@Override
	protected void onAccessibleCreate(Bundle savedInstanceState) {
		onLaunch(savedInstanceState, R.layout.activity_user_updates);
	}

	protected abstract BaseCommentHandler getCommentHandler();
	
	@Override
	public void clickOnUser(View view) {
		// The tapped view's tag carries the screen name to open.
		BaseUserActivity.startFrom(this, (String) view.getTag());
	}

	public void clickOnComment(View view) {
		// The subclass's handler is fetched once and reused for later taps.
		if (commentHandler == null) {
			commentHandler = getCommentHandler();
		}
		commentHandler.clickOnComment(view, imageLoader.skinMode());
	}
}
