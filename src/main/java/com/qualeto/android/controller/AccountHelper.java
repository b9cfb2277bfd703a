/*
 * Starts the account flows for an activity: password login, two social-connect logins and
 * registration. Each entry point wraps its action in an AccountAuthenticationHandler. That handler
 * first stops a running offline download, asking for confirmation when that service is in the
 * foreground, and only then runs the flow. Login results go to an optional LoginCallback.
 * remainInCurrentActivity is passed through to the tasks and screens that decide where to go after
 * login.
 */
package com.qualeto.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseRegistrationActivity;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.controller.task.LoginBySSOTask;
import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.model.helper.sso.SinaSSOAuthCallback;
import com.qualeto.android.model.helper.sso.SinaSSOHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

public class AccountHelper {

	private Activity activity;
	private boolean remainInCurrentActivity;
	private ActivityService activityService;
	private LoginCallback loginCallback;
	private SinaSSOHelper ssoHelper;

	public AccountHelper(Activity activity, ActivityService activityService, boolean remainInCurrentActivity) {
		this.activity = activity;
		this.remainInCurrentActivity = remainInCurrentActivity;
		this.activityService = activityService;
	}

	/**
	 * ssoHelper is assigned only in loginBySina's doAuthentication, so activity results should be
	 * forwarded here only after that flow has started.
	 */
	public void onAuthorizeResult(int requestCode, int resultCode, Intent data) {
		ssoHelper.onAuthorizeResult(requestCode, resultCode, data);
	}
	
	public void login(final String email, final String password, SkinMode skinMode) {
		new AccountAuthenticationHandler(activity, skinMode) {

			@Override
			protected void doAuthentication() {
				// Validation runs only after the download check; on failure just the first error
				// is shown and no task starts.
				super.doAuthentication();
				ValidatorHelper validatorHelper = new ValidatorHelper();
				validatorHelper.validate(ValidatorHelper.EMAIL_VALIDATOR, email)
						.validate(ValidatorHelper.PASSWORD_VALIDATOR, password);

				if (validatorHelper.hasError()) {
					ToastUtil.show(activity, validatorHelper.getFirstError(),
							Toast.LENGTH_SHORT);
				} else {
					new LoginTask(activity, remainInCurrentActivity) {
						@Override
						protected void afterLogin() {
							// The callback runs before LoginTask's own afterLogin handling.
							if (loginCallback != null) {
								loginCallback.afterLogin();
							}
							super.afterLogin();
						}
					}.execute(email, password);
				}
			}
		}
		.performAuthentication();
	}
	
	public void setLoginCallback(LoginCallback loginCallback) {
		this.loginCallback = loginCallback;
	}
	
	public void loginBySina(SkinMode skinMode) {
		new AccountAuthenticationHandler(activity, skinMode) {

			@Override
			protected void doAuthentication() {
				super.doAuthentication();
				// Kept in a field so that onAuthorizeResult can later deliver the authorization
				// result to this helper.
				ssoHelper = new SinaSSOHelper(activity, new SinaSSOAuthCallback() {
					
					@Override
					public void onSuccess(Map<String, Object> ssoParams) {
						new LoginBySSOTask(activity) {
							@Override
							protected void afterLogin() {
								// Unlike the password path, this afterLogin replaces the task's
								// own rather than extending it. Post-login processing is therefore
								// invoked explicitly here, and it runs before the callback.
								activityService.processAfterLogin(context, remainInCurrentActivity);
								if (loginCallback != null) {
									loginCallback.afterLogin();
								}
							}
						}.execute(ssoParams);
					}
					@Override
					public void onError(String message) {
						ToastUtil.show(activity, R.string.toast_login_weibo_failed,
								Toast.LENGTH_SHORT);
					}
					
					@Override
					public void onCancel() {
						// Cancelling SSO authorization falls back to loading an authorize URL for
						// the same connect app.
						new LoadAuthorizeUrlTask(activity, MobileSocialConnectApp.SINA,
								remainInCurrentActivity).execute();
					}
				});
				ssoHelper.authorize();
			}
		}.performAuthentication();
	}

	public void loginByQQ(SkinMode skinMode) {
		new AccountAuthenticationHandler(activity, skinMode) {

			@Override
			protected void doAuthentication() {
				super.doAuthentication();
				new LoadAuthorizeUrlTask(activity, MobileSocialConnectApp.QQ,
						remainInCurrentActivity).execute();
			}
		}.performAuthentication();
	}
	
	public void register(SkinMode skinMode) {
		new AccountAuthenticationHandler(activity, skinMode) {

			@Override
			protected void doAuthentication() {
				super.doAuthentication();
				BaseRegistrationActivity.startFrom(activity, remainInCurrentActivity, null);
			}
		}.performAuthentication();
	}
	
	// Stops a running offline download (after confirmation) before authenticating
	private static abstract class AccountAuthenticationHandler {
		private Context context;
		private SkinMode skinMode;

		public AccountAuthenticationHandler(Context context, SkinMode skinMode) {
			this.context = context;
			this.skinMode = skinMode;
		}

		/**
		 * When the service is in the foreground, authentication waits on the confirm dialog; the
		 * flow continues only from onConfirm.
		 */
		public void performAuthentication() {
			if (Utils.isServiceForeground(context,
					"com.qualeto.android.service.OfflineDownloadService")) {
				new MessageDialog.ConfirmDialogBuilder(context,
						R.string.offline_download_stop_notice, skinMode) {

					@Override
					protected void onConfirm() {
						AccountAuthenticationHandler.this.doAuthentication();
					}
				}.show();
			} else {
				doAuthentication();
			}
		}

		/**
		 * Overrides call super first, so the offline download service is asked to stop before the
		 * flow starts. stopService is issued even when the service was not running.
		 */
		protected void doAuthentication() {
			context.stopService(Utils.createIntent(context,
					R.string.uri_offline_download_service_component, null));
		}
	}
	
	/**
	 * Notified after a successful password or SSO login; setLoginCallback may leave it null, which
	 * is checked before each call.
	 */
	public interface LoginCallback {
		void afterLogin();
	}
}
