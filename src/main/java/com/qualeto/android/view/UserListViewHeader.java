/*
 * A user list header that keeps the base header's setup for the given skin mode and loads the
 * avatar by image name through ImageLoader.displayAvatar.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.widget.ImageView;

import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;

public class UserListViewHeader extends BaseUserListViewHeader {

	public UserListViewHeader(Context context, SkinMode skinMode) {
		super(context,skinMode);
	}

	@Override
	protected void displayAvatar(ImageLoader imageLoader, String imageName, ImageView avatar) {
		imageLoader.displayAvatar(imageName, avatar);
	}

}
