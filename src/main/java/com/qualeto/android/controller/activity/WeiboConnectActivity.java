/*
 * Sets the Weibo connect title on the top-bar text view for the base connect screen.
 */
package com.qualeto.android.controller.activity;

import android.widget.TextView;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;

import roboguice.inject.InjectView;

public class WeiboConnectActivity extends BaseWeiboConnectActivity {
	@InjectView(R.id.top_bar_title)
	private TextView titleView;

	@Override
	protected void initTopBar() {
		titleView.setText(R.string.title_weibo_connect);
	}

}
