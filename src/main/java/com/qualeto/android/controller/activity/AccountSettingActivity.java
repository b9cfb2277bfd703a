/*
 * Account settings screen whose only addition to the base class is the personal-profile title on
 * the injected top bar.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.TopBar;

public class AccountSettingActivity extends BaseAccountSettingActivity{

	@Inject
	private TopBar topBar;
	
	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.personal_profile));
	}
	
}
