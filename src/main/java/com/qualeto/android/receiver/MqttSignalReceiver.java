package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.google.inject.Inject;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Logger;

import roboguice.receiver.RoboBroadcastReceiver;

public class MqttSignalReceiver extends RoboBroadcastReceiver {
	private static final Logger logger = new Logger(MqttSignalReceiver.class);

	@Inject
	private PowerManager powerManager;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		if (context.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_DENIED) {
			logger.w("Current process doesn't have permission android.permission.WAKE_LOCK");
			return;
		}

		PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				PushService.class.getName());
		wl.acquire();
		try {
			context.startService(new Intent(context, PushService.class));
		} finally {
			wl.release();
		}
	}
}
