/*
 * Answers connectivity questions from Android system services, reusing the active NetworkInfo for
 * about two seconds so that repeated checks do not query ConnectivityManager every time.
 */
package com.qualeto.android.model.helper;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class NetworkHelper {
	@Inject private WifiManager wifiManager;
	@Inject private ConnectivityManager connectivityManager;

	/**
	 * Shared by isConnected and isWifiConnected through getNetworkInfo; it may be null when no
	 * network is active.
	 */
	private NetworkInfo cacheInfo;
	private long lastRecordTime;

	public String getMacAddress() {
		WifiInfo wi = wifiManager.getConnectionInfo();
		return wi == null ? null : wi.getMacAddress();
	}

	public boolean isConnected() {
		return isConnected(getNetworkInfo());
	}

	public boolean isWifiConnected() {
		NetworkInfo wNetworkInfo = getNetworkInfo();
		// isConnected checks for null first, so getType is never called on a null info.
		return isConnected(wNetworkInfo) && wNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public boolean isConnected(NetworkInfo networkInfo) {
		return networkInfo != null && networkInfo.isConnected();
	}

	public boolean isBackgroundDataEnabled() {
		return connectivityManager.getBackgroundDataSetting();
	}

	private NetworkInfo getNetworkInfo() {
		long currentTime = System.currentTimeMillis();
		// lastRecordTime starts at 0, so the first call always queries. Example: calls at t and
		// t+1500 ms share one result, and a call at t+2001 ms refreshes it.
		if (currentTime - lastRecordTime > 2000) {
			cacheInfo = connectivityManager.getActiveNetworkInfo();
			lastRecordTime = currentTime;
		}
		return cacheInfo;
	}

}
