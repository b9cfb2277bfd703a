/*
 * On every broadcast it receives, starts PushService under a wake lock through
 * WakefulBroadcastReceiver. If the process lacks the WAKE_LOCK permission, it only logs a warning
 * and returns.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Logger;

import roboguice.receiver.RoboBroadcastReceiver;

public class MqttSignalReceiver extends RoboBroadcastReceiver {
	private static final Logger logger = new Logger(MqttSignalReceiver.class);

	@Override
	protected void handleReceive(Context context, Intent intent) {
		// startWakefulService acquires a wake lock, so it is skipped when this permission is
		// denied.
		if (context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_DENIED) {
			logger.w("Current process doesn't have permission android.permission.WAKE_LOCK");
			return;
		}

		// 锁一直持有到PushService处理完这次启动
		WakefulBroadcastReceiver.startWakefulService(context, new Intent(context, PushService.class));
	}
}
