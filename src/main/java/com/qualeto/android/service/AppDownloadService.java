/*
 * Downloads an application package from a URL in the start intent and shows a notification that
 * cannot be cleared while the download runs. On success it opens the installer and turns the
 * notification into a tap-to-install one. The download runs on a plain thread, which reports to
 * handler with DOWN_COMPLETE or DOWN_EXCPTION; handler then stops the service. On failure with a
 * MUST_UPDATE state, a dialog's button quits the process, first logging out if the user is not
 * authenticated; otherwise a toast is shown.
 */
package com.qualeto.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.MessageDialog;
import com.qualeto.model.domain.mobile.MobileAppUpdateInfo.MobileVersionState;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

import roboguice.service.RoboService;

/**
 * 应用包下载服务
 * 
 */
public class AppDownloadService extends RoboService {
	private static final Logger logger = new Logger(AppDownloadService.class);

	/**
	 * Message codes that the download thread sends to handler.
	 */
	private static final int DOWN_COMPLETE = 0;
	private static final int DOWN_EXCPTION = 1;

	/**
	 * Set on the download thread and read in handler after the completion message; a later start
	 * command overwrites it along with the other per-start fields.
	 */
	private File apkFile;
	private boolean authenticated;

	private Notification notification;
	private MobileVersionState versionState;

	@Inject
	private ImageLoader imageLoader;

	@Inject
	private NotificationManager notificationManager;

	@Inject
	private UserService userService;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The start intent is expected to carry versionState, authenticated, logoResId,
		// newestVersion and url.
		versionState = (MobileVersionState) intent
				.getSerializableExtra("versionState");
		authenticated = intent.getBooleanExtra("authenticated", false);

		int logoResId = intent.getIntExtra("logoResId", 0);
		final String appDownloading = getString(R.string.app_downloading);
		notification = new Notification(logoResId, appDownloading,
				System.currentTimeMillis());
		// FLAG_NO_CLEAR replaces all other flags, so the user cannot dismiss the notification
		// during the download.
		notification.flags = Notification.FLAG_NO_CLEAR;
		final String appName = getString(R.string.app_name);
		notification.setLatestEventInfo(
				this,
				appName,
				appDownloading,
				PendingIntent.getActivity(this, 0, new Intent(), 0));
		notificationManager.notify(R.id.notify_download, notification);

		final String newestVersion = intent.getStringExtra("newestVersion");
		final String url = intent.getStringExtra("url");

		new Thread(new Runnable() {
			@Override
			public void run() {
				// For example, app name "Reader" and version "2.1" give temp/Reader-2.1.apk under
				// the storage directory.
				String apkName = appName + "-" + newestVersion + ".apk";
				apkFile = new File(
						FileHelper
								.getStorageDirectory(getApplicationContext()),
						"temp/" + apkName);
				try {
					// This blocks until the whole file is written, which is why it runs off the
					// main thread; commons-io creates missing parent directories.
					FileUtils.copyURLToFile(new URL(url), apkFile);
					handler.sendEmptyMessage(DOWN_COMPLETE);
				} catch (IOException e) {
					logger.e(e);
					handler.sendEmptyMessage(DOWN_EXCPTION);
				}
			}
		}).start();
		// 重起onStartCommand
		return Service.START_REDELIVER_INTENT;
	}

	/**
	 * The handler is created during service construction on the main thread, so handleMessage runs
	 * there, where the dialog and toast can be shown.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_COMPLETE:
				// 点击安装PendingIntent
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(
						Uri.parse("file://" + apkFile.getPath()),
						"application/vnd.android.package-archive");
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The installer opens at once; the notification's content intent lets the user
				// reopen it later.
				startActivity(installIntent);

				PendingIntent contentIntent = PendingIntent.getActivity(
						AppDownloadService.this, 0, installIntent, 0);
				notification.setLatestEventInfo(AppDownloadService.this,
						getString(R.string.app_name),
						getString(R.string.dialog_success_download),
						contentIntent);
				notificationManager.notify(R.id.notify_download, notification);
				break;
			case DOWN_EXCPTION:
				// On failure the download notification is removed instead of being updated.
				notificationManager.cancel(R.id.notify_download);

				final String errMsg = getString(R.string.toast_download_error);
				if (versionState == MobileVersionState.MUST_UPDATE) {// 强制升级
					new MessageDialog(AppDownloadService.this, errMsg,
							R.string.dialog_btn_text_quit,
							null, false, imageLoader.skinMode()) {

						@Override
						protected void onClick(int id) {
							if (!authenticated) {
								userService.logoutAndClean();
							}
							// The process is killed right after the optional logout, so nothing
							// after the dialog runs.
							android.os.Process.killProcess(android.os.Process
									.myPid());
							System.exit(0);
						}
					}.show();
				} else {
					ToastUtil.show(getApplicationContext(), errMsg,
							Toast.LENGTH_SHORT);
				}
			}

			// 公共的，只执行一次
			AppDownloadService.this.stopSelf();
		}
	};
}
