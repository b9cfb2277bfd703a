/*
 * Titles the per-app Weibo settings screen with the app's display name before the base views are
 * set up.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.view.TopBar;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_weibo_setting)
public class WeiboSettingActivity extends BaseWeiboSettingActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initViews() {
		topBar.setTitle(app.getDisplayName());
		// The title is set before the base initialisation runs.
		super.initViews();
	}
	
}
