/*
 * Sets the account-binding title for the base Weibo binding screen.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.view.TopBar;

public class WeiboBindingActivity extends BaseWeiboBindingActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.account_binding));
	}

}
