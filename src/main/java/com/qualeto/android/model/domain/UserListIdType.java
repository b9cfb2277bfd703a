/*
 * Tells whether a user list is keyed by an item id or a comment id.
 */
package com.qualeto.android.model.domain;

public enum UserListIdType {
	ITEM_ID,
	COMMENT_ID;
}
