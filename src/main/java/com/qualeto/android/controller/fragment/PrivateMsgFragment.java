/*
 * Supplies the base private-message fragment with a plain BaseChatInfosListAdapter built from the
 * given context, login user and image loader.
 */
package com.qualeto.android.controller.fragment;

import android.content.Context;

import com.qualeto.android.controller.adapter.BaseChatInfosListAdapter;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;

public class PrivateMsgFragment extends BasePrivateMsgFragment {

	@Override
	protected BaseChatInfosListAdapter createAdapter(Context context,
			MobileUser loginUser, ImageLoader imageLoader) {
		return new BaseChatInfosListAdapter(context,loginUser, imageLoader);
	}

}
