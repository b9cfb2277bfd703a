/*
 * Maps each kind of user update list to the string resource id of its URI component.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.commons.R;

public enum UserUpdateType {
	UPDATE(R.string.uri_user_component),
	LIKED_ITEM(R.string.uri_user_like_items_component),
	COMMENT_LIKED_BY(R.string.uri_liked_comment_component);

	/**
	 * Holds a string resource id, not the URI text itself.
	 */
	private int uri;

	private UserUpdateType(int uri) {
		this.uri = uri;
	}

	public int getUri() {
		return uri;
	}
}
