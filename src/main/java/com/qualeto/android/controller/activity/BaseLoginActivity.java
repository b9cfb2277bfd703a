/*
 * Base login screen that registers with ActivityService and hands Sina and QQ login to an
 * AccountHelper, while the plain login button is left to subclasses. The remainInCurrentActivity
 * flag is read from the extras, preserved across recreation and given to the helper at creation;
 * startWithNext sets it, and startFrom leaves it false.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.AccountHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.Utils;

public abstract class BaseLoginActivity extends TrackedRoboActivity {
	private static final String EXTRA_REMAIN_IN_CURRENT_ACTIVITY = "remainInCurrentActivity";

	@Inject
	private ActivityService activityService;
	protected AccountHelper accountHelper;
	protected boolean remainInCurrentActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		activityService.add(this, true);

		Bundle extras = getExtras(savedInstanceState);
		// Without extras the flag stays false.
		if (extras != null)
			remainInCurrentActivity = extras
					.getBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY);

		// The helper is built only after the flag is known, since the flag is fixed at
		// construction.
		accountHelper = new AccountHelper(this, activityService,
				remainInCurrentActivity);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY,
				remainInCurrentActivity);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The resource id is narrowed to short before comparing, so the returned request code must
		// equal its low 16 bits, sign-extended.
		if (requestCode == (short) R.id.request_code_sina_sso)
			accountHelper.onAuthorizeResult(requestCode, resultCode, data);
	}

	abstract public void clickOnLoginBtn(View view);

	public void clickOnSinaLoginBtn(View view) {
		accountHelper.loginBySina(imageLoader.skinMode());
	}

	public void clickOnQQLoginBtn(View view) {
		accountHelper.loginByQQ(imageLoader.skinMode());
	}

	public static void startWithNext(final Context from) {
		Bundle extras = new Bundle();
		extras.putBoolean(EXTRA_REMAIN_IN_CURRENT_ACTIVITY, true);

		Utils.startActivity(from, R.string.uri_login_component, extras);
	}

	public static void startFrom(final Context from) {
		Utils.startActivity(from, R.string.uri_login_component, null);
	}
}
