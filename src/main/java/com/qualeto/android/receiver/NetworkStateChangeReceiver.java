/*
 * Listens for connectivity broadcasts and runs FlushViewRecordsTask whenever the attached network
 * info counts as connected.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;
import com.qualeto.android.controller.task.FlushViewRecordsTask;
import com.qualeto.android.model.helper.NetworkHelper;

import roboguice.receiver.RoboBroadcastReceiver;

public class NetworkStateChangeReceiver extends RoboBroadcastReceiver {
	@Inject
	private NetworkHelper networkHelper;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		// The network info is passed to NetworkHelper unchecked; whether it counts as connected is
		// decided entirely by isConnected.
		NetworkInfo networkInfo = intent
				.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		if (networkHelper.isConnected(networkInfo)) { //发出的是连接完成的广播

			new FlushViewRecordsTask(context).execute();
		}
	}
}
