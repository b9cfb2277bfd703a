/*
 * Shows a cover screen for 1.5 seconds while a background task asks the server whether the
 * installed version is out of date. The delayed runnable and the task's result race each other.
 * The left flag keeps leave from running twice and drops an update offer that arrives after the
 * cover is gone. When an update is offered, the timer is cancelled and the dialog buttons choose
 * between leave, which returns to the main screen, and quit, which sets RESULT_OK so the caller
 * closes as well.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.service.AppDownloadService;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo.MobileVersionState;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;

/**
 * 封面：启动时短暂显示，同时检查应用更新；之后回到主界面。
 * 返回RESULT_OK时主界面也随之关闭（强制升级或放弃升级退出）。
 */
@ContentView(R.layout.activity_cover)
public class CoverActivity extends TrackedRoboActivity {
	private static final long COVER_DURATION_IN_MILLIS = 1500L;

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;

	private boolean authenticated;
	private boolean left;

	private final Handler handler = new Handler();
	private final Runnable leaveCover = new Runnable() {
		@Override
		public void run() {
			leave();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra counts as not authenticated, which makes leave start the main activity
		// again.
		authenticated = getIntent().getBooleanExtra("authenticated", false);

		handler.postDelayed(leaveCover, COVER_DURATION_IN_MILLIS);
		new CheckAppVersionTask().execute();
	}

	@Override
	protected void onDestroy() {
		// Drops the pending leave so it cannot run after the activity is destroyed.
		handler.removeCallbacks(leaveCover);
		super.onDestroy();
	}

	/**
	 * 已认证时主界面在下面等着，关闭封面即可；未认证时主界面已关闭，由封面重新打开它（跳过封面），主界面再去认证。
	 */
	private void leave() {
		if (left) {
			return;
		}
		left = true;
		if (!authenticated) {
			MainActivity.startFrom(this);
		}
		finish();
	}

	/** 关闭封面，同时关闭主界面 */
	private void quit() {
		left = true;
		setResult(RESULT_OK);
		finish();
	}

	private void offerUpdate(final MobileAppUpdateInfo updateInfo) {
		// Cancels the cover timer so the dialog stays up until the user answers it.
		handler.removeCallbacks(leaveCover);
		final boolean mustUpdate = updateInfo.getVersionState() == MobileVersionState.MUST_UPDATE;
		new MessageDialog.VerticalButtonLayoutDialog(this, R.string.app_update, R.string.confirm,
				mustUpdate ? R.string.dialog_btn_text_quit : R.string.cancel, null, imageLoader.skinMode()) {
			@Override
			protected void onClickButton1() {
				downloadApp(updateInfo);
				// With a mandatory update the app closes once the download service is started, so
				// the old version is not kept in use.
				if (mustUpdate) {
					quit();
				} else {
					leave();
				}
			}

			@Override
			protected void onClickButton2() {
				if (mustUpdate) {
					quit();
				} else {
					leave();
				}
			}
		}.show();
	}

	private void downloadApp(MobileAppUpdateInfo updateInfo) {
		Intent intent = new Intent(this, AppDownloadService.class);
		intent.putExtra("versionState", updateInfo.getVersionState());
		intent.putExtra("authenticated", authenticated);
		intent.putExtra("logoResId", R.drawable.ic_notification);
		intent.putExtra("newestVersion", String.valueOf(updateInfo.getNewestVersion()));
		intent.putExtra("url", updateInfo.getUrl());
		startService(intent);
	}

	private class CheckAppVersionTask extends QualetoAsyncTask<MobileAppUpdateInfo> {

		protected CheckAppVersionTask() {
			super(CoverActivity.this);
			setBackgroudWork(true);
		}

		@Override
		public MobileAppUpdateInfo call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			// Sends the installed versionCode so the server can compare it with the newest
			// version.
			httpParams.put("versionCode", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
			return jacksonMapper.fromJson(httpHelper.getAsString("app/version", httpParams),
					MobileAppUpdateInfo.class);
		}

		@Override
		protected void onSuccess(MobileAppUpdateInfo updateInfo) throws Exception {
			logger.d("App version checked: " + updateInfo);
			// A null result, or a NO_UPDATE state, shows nothing; the offer is also skipped once
			// the cover has left or is finishing.
			MobileVersionState state = updateInfo == null ? null : updateInfo.getVersionState();
			if (!left && !isFinishing()
					&& (state == MobileVersionState.CAN_UPDATE || state == MobileVersionState.MUST_UPDATE)) {
				offerUpdate(updateInfo);
			}
		}
	}
}
