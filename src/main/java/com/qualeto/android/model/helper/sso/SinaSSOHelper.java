/*
 * Signs in through the installed Weibo client's single sign-on flow and reports the outcome
 * through a SinaSSOAuthCallback. authorize binds a remote service to learn which package and
 * activity handle sign-in and stores those names in static fields. It then launches that activity
 * for a result, after checking its signing certificate, and unbinds. The host activity must pass
 * its activity result to onAuthorizeResult, which checks the response and turns the returned
 * extras into success, cancel or error callbacks. Every failure before the launch ends in
 * onCancel.
 */
package com.qualeto.android.model.helper.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sina.sso.RemoteSSO;
import com.qualeto.android.commons.R;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class SinaSSOHelper {
	private static final Logger logger = new Logger(SinaSSOHelper.class);

	/**
	 * Expected certificate as the hex text that Signature.toCharsString yields;
	 * validateAppSignatureForIntent compares it for exact equality.
	 */
	private static final String WEIBO_SIGNATURE = "30820295308201fea00302010202044b4ef1bf300d06092a864886f70d010105050030818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c74643020170d3130303131343130323831355a180f32303630303130323130323831355a30818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c746430819f300d06092a864886f70d010101050003818d00308189028181009d367115bc206c86c237bb56c8e9033111889b5691f051b28d1aa8e42b66b7413657635b44786ea7e85d451a12a82a331fced99c48717922170b7fc9bc1040753c0d38b4cf2b22094b1df7c55705b0989441e75913a1a8bd2bc591aa729a1013c277c01c98cbec7da5ad7778b2fad62b85ac29ca28ced588638c98d6b7df5a130203010001300d06092a864886f70d0101050500038181000ad4b4c4dec800bd8fd2991adfd70676fce8ba9692ae50475f60ec468d1b758a665e961a3aedbece9fd4d7ce9295cd83f5f19dc441a065689d9820faedbb7c4a4c4635f5ba1293f6da4b72ed32fb8795f736a20c95cda776402099054fccefb4a1a558664ab8d637288feceba9508aa907fc1fe2b1ae5a0dec954ed831c0bea4";

	// Parameter names used by the Web OAuth flow
	public static final String SINA_WEIBO_WEB_VIEW_OAUTH_CODE = "code";
	/**
	 * Action of the remote service that supplies the sign-in package and activity names.
	 */
	private static final String REMOTE_SSO_SERVICE_ACTION = "com.sina.weibo.remotessoservice";

	/**
	 * Written in onServiceConnected and read by startSingleSignOn; being static, they are shared
	 * by all helper instances and keep the last values received.
	 */
	private static String ssoPackageName;
	private static String ssoActivityName;

	private Activity activity;
	private SinaSSOAuthCallback callback;

	public SinaSSOHelper(Activity activity, SinaSSOAuthCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Builds an explicit intent to the activity named by the remote service, carrying the app key,
	 * redirect URI, this package's name, the MD5 hex of its signature and a transaction stamp from
	 * the current time; false means the target failed the certificate check or could not be
	 * started.
	 */
	private boolean startSingleSignOn() {
		String appPackage = activity.getApplicationContext().getPackageName();
		Intent intent = new Intent();
		intent.setClassName(ssoPackageName, ssoActivityName);
		intent.putExtra("appKey", "YOUR_SINA_APP_KEY");
		intent.putExtra("redirectUri", "http://www.sampleapp.example");
		intent.putExtra("packagename", appPackage);
		String sign = getSign(appPackage);
		intent.putExtra("key_hash", sign);
		intent.putExtra("_weibo_command_type", 3);
		intent.putExtra("_weibo_transaction", String.valueOf(System.currentTimeMillis()));

		if (!validateAppSignatureForIntent(activity, intent)) {
			return false;
		}

		try {
			// The request code is narrowed to short, so only its lower 16 bits are used.
			activity.startActivityForResult(intent, (short) R.id.request_code_sina_sso);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the MD5 hex of the first signature with non-null bytes, or null when the package is
	 * unknown or no signature qualifies; a null goes into the key_hash extra as is.
	 */
	private String getSign(String appPackage) {
		PackageInfo info;
		try {
			info = activity.getPackageManager().getPackageInfo(appPackage, PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		for (Signature signature : info.signatures) {
			byte[] signatureBytes = signature.toByteArray();
			if (signatureBytes != null) {
				return Utils.getMD5Hex(signatureBytes);
			}
		}
		return null;
	}

	/**
	 * Resolves the intent to the package that would handle it and accepts only if one of that
	 * package's certificates equals WEIBO_SIGNATURE; an unresolvable intent or unknown package
	 * yields false.
	 */
	private boolean validateAppSignatureForIntent(Activity activity, Intent intent) {
		ResolveInfo resolveInfo = activity.getPackageManager().resolveActivity(intent, 0);
		if (resolveInfo == null) {
			return false;
		}
		String packageName = resolveInfo.activityInfo.packageName;
		PackageInfo packageInfo;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			Signature[] signatures = packageInfo.signatures;
			for (Signature signature : signatures) {
				if (WEIBO_SIGNATURE.equals(signature.toCharsString())) {
					return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * Asynchronous: results arrive through the connection callbacks below or, once the activity is
	 * launched, through onAuthorizeResult.
	 */
	public void authorize() {
		boolean bindResult = bindRemoteSSOService(new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				RemoteSSO remoteSSOservice = RemoteSSO.Stub.asInterface(service);
				try {
					// Both names must be stored before startSingleSignOn runs, since it reads them
					// from the static fields.
					ssoPackageName = remoteSSOservice.getPackageName();
					ssoActivityName = remoteSSOservice.getActivityName();
				} catch (RemoteException e) {
					logger.e(e);
					activity.getApplication().unbindService(this);
					callback.onCancel();
					return;
				}
				boolean started = startSingleSignOn();
				// The service is needed only for the two names, so it is unbound after the launch
				// attempt whether or not that succeeded.
				activity.getApplication().unbindService(this);
				if (!started) {
					callback.onCancel();
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Called when the bound connection is lost, not after unbindService; reported as
				// cancel.
				callback.onCancel();
			}
		});
		if (!bindResult) {
			callback.onCancel();
		}
	}

	/**
	 * Binds only when this app's package name matches the one hard-coded here, otherwise returns
	 * false so authorize reports cancel; the first attempt targets the com.sina.weibo package and,
	 * if that bind fails, it retries with the action alone.
	 */
	private boolean bindRemoteSSOService(ServiceConnection conn) {
		if (!StringUtils.equals(activity.getApplicationContext().getPackageName(), "com.qualeto.android"))
			return false;
		Context context = activity.getApplicationContext();
		Intent intent = new Intent(REMOTE_SSO_SERVICE_ACTION);
		intent.setPackage("com.sina.weibo");
		boolean binded = context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		if (!binded) {
			Intent intent2 = new Intent(REMOTE_SSO_SERVICE_ACTION);
			binded = context.bindService(intent2, conn, Context.BIND_AUTO_CREATE);
		}
		return binded;
	}

	/**
	 * Returns true when no Weibo info is found or its supportApi is 10352 or lower; above that,
	 * the response needs both _weibo_appPackage and _weibo_transaction, and the named package must
	 * pass ApiUtils.validateSign. For example, supportApi 10353 with no _weibo_transaction yields
	 * false.
	 */
	private boolean checkResponse(Intent intent) {
		ApiUtils.WeiboInfo winfo = ApiUtils.queryWeiboInfo(activity);
		if (winfo == null || winfo.supportApi > 10352) {
			if (winfo != null) {
				String appPackage = intent.getStringExtra("_weibo_appPackage");
				if (appPackage == null) {
					return false;
				}
				String token = intent.getStringExtra("_weibo_transaction");
				if (token == null) {
					return false;
				}
				if (!ApiUtils.validateSign(activity, appPackage)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * requestCode is not examined; RESULT_OK responses that fail checkResponse, and result codes
	 * other than OK and CANCELED, produce no callback.
	 */
	public void onAuthorizeResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (checkResponse(data)) {
				// error takes precedence, with error_type as fallback; either one present means
				// the sign-in did not succeed.
				String error = data.getStringExtra("error");
				if (error == null) {
					error = data.getStringExtra("error_type");
				}
				if (error != null) {
					// These two values mean the user declined, so they are reported as a cancel
					// rather than an error.
					if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
						logger.d("Weibo-authorize : Login canceled by user.");
						callback.onCancel();
					} else {
						String description = data.getStringExtra("error_description");
						if (description != null) {
							// An error x with description y is reported as x:y.
							error = error + ":" + description;
						}
						logger.d("Weibo-authorize : Login failed: " + error);
						callback.onError(error);
					}
				} else {
					String token = data.getStringExtra("access_token");
					// 从Intent中获取get access token。
					if (TextUtils.isEmpty(token)) {
						logger.d("Weibo-authorize : Failed to receive the access_token from SSO request.");
						callback.onCancel();
						return;
					}
					String expires_in = data.getStringExtra("expires_in");
					// 检查expires_in参数，检查access token是否有效。
					if (expires_in == null || expires_in.equals("0")) {
						logger.w("Weibo-authorize : Invalid value expiresIn: " + expires_in);
						callback.onCancel();
						return;
					}

					// expires_in is in seconds: "7200" adds 7,200,000 ms to the current time,
					// giving an absolute expiry; a non-numeric value makes Long.parseLong throw
					// NumberFormatException.
					long expire = System.currentTimeMillis() + Long.parseLong(expires_in) * 1000L;
					if (expire != 0L && System.currentTimeMillis() >= expire) {
						return;
					}

					String refresh_token = data.getStringExtra("refresh_token");

					logger.i("Weibo-authorize : Login Success! expires = " + expire);
					// Map given to onSuccess: accessToken (String), expire (boxed Long, absolute
					// epoch milliseconds) and refreshToken (null when that extra is absent).
					Map<String, Object> oauthParams = new HashMap<String, Object>();
					oauthParams.put("accessToken", token);
					oauthParams.put("expire", expire);
					oauthParams.put("refreshToken", refresh_token);
					callback.onSuccess(oauthParams);
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// With data present, the error extra is forwarded even when it is null.
			if (data != null) {
				logger.w("Weibo-authorize : Login failed: " + data.getStringExtra("error"));
				callback.onError(data.getStringExtra("error"));
			} else {
				logger.w("Weibo-authorize : Login canceled by user.");
				callback.onCancel();
			}
		}

	}
}
