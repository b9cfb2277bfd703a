/*
 * Finds an installed Weibo client for single sign-on. It first queries services that answer the
 * SDK identity action and returns the first whose package carries a certificate matching the
 * expected hash. Failing that, it falls back to the fixed package name if that package is
 * installed. For the chosen package it reads support_api from a JSON asset inside that package,
 * using -1 when the asset is missing, unreadable or lacks the key.
 */
package com.qualeto.android.model.helper.sso;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

public class ApiUtils {
	private static final Logger logger = new Logger(ApiUtils.class);

	// MD5 of the Weibo client's signing certificate (SinaSSOHelper's WEIBO_SIGNATURE)
	private static final String WEIBO_SIGN = "18da2bf10352443a00a5e046d9fca6bd";
	private static final String WEIBO_PACKAGE = "com.sina.weibo";
	private static final String WEIBO_IDENTITY_ACTION = "com.sina.weibo.action.sdkidentity";
	private static final String WEIBO_SDK_ASSET = "weibo_for_sdk.json";

	public static class WeiboInfo {
		public String packageName;
		public int supportApi;
	}

	public static WeiboInfo queryWeiboInfo(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> services = pm.queryIntentServices(new Intent(WEIBO_IDENTITY_ACTION), 0);
		if (services != null) {
			for (ResolveInfo ri : services) {
				if (ri.serviceInfo != null && validateSign(context, ri.serviceInfo.packageName)) {
					return createWeiboInfo(context, ri.serviceInfo.packageName);
				}
			}
		}
		// This fallback accepts the fixed package just by its being installed, without a signature
		// check.
		try {
			pm.getPackageInfo(WEIBO_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		return createWeiboInfo(context, WEIBO_PACKAGE);
	}

	public static boolean validateSign(Context context, String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		PackageInfo info;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		if (info.signatures == null) {
			return false;
		}
		for (Signature signature : info.signatures) {
			// Each certificate's bytes are hashed, and one match among all certificates is enough
			// to accept the package.
			if (WEIBO_SIGN.equals(Utils.getMD5Hex(signature.toByteArray()))) {
				return true;
			}
		}
		return false;
	}

	private static WeiboInfo createWeiboInfo(Context context, String packageName) {
		WeiboInfo info = new WeiboInfo();
		info.packageName = packageName;
		InputStream in = null;
		try {
			in = context.createPackageContext(packageName, 0).getAssets().open(WEIBO_SDK_ASSET);
			info.supportApi = new JSONObject(IOUtils.toString(in, "UTF-8")).optInt("support_api", -1);
		} catch (Exception e) {
			logger.d("No " + WEIBO_SDK_ASSET + " in " + packageName, e);
			info.supportApi = -1;
		} finally {
			// closeQuietly also copes with the null stream left behind when opening failed.
			IOUtils.closeQuietly(in);
		}
		return info;
	}
}
