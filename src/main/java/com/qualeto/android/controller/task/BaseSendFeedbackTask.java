/*
 * Sends user feedback to the server's feedback endpoint and closes the calling activity on
 * success. The description is the user's text followed by tagged lines with app and device
 * details. For users who are not logged in, the first device account name that matches the email
 * pattern is sent as "email". execute(String) stores the text before running, and subclasses can
 * extend getParamBuilder to add lines.
 */
package com.qualeto.android.controller.task;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Patterns;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ApplicationInfoService;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class BaseSendFeedbackTask extends ProgressAsyncTask<Void> {

	protected static final String NEW_LINE = "\n";
	
	@Inject
	private HttpHelper httpHelper;
	@Inject
	protected ApplicationInfoService applicationInfoService;
	@Inject
	private PackageInfo packageInfo;

	private String content;

	public BaseSendFeedbackTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		// Only the first matching account is used; with no match the email parameter is left out.
		if(!userService.isLoggedIn()) {
			Pattern emailPattern = Patterns.EMAIL_ADDRESS;
			Account[] accounts = AccountManager.get(context).getAccounts();
			for (Account account : accounts) {
			    if (emailPattern.matcher(account.name).matches()) {
			        httpParams.put("email", account.name);
			        break;
			    }
			}
		}
		httpParams.put("description", getParamBuilder().toString());
		httpHelper.postNoResponse("feedback", httpParams);
		return null;
	}

	public void execute(String content) {
		this.content = content;
		execute();
	}
	
	@Override
	protected void onSuccess(Void t) throws Exception {
		// The context is cast to Activity here, so the task must be created with an Activity for
		// finish to work.
		contextToast.show(R.string.toast_feedback_success, Toast.LENGTH_SHORT);
		((Activity)context).finish();
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_feedback_failed, Toast.LENGTH_SHORT);
	}

	/**
	 * Content must be set by execute(String) first; a null content makes the StringBuilder
	 * constructor throw NullPointerException. The last tagged line ends without a newline, so a
	 * subclass appending more lines has to start with NEW_LINE.
	 */
	protected StringBuilder getParamBuilder() {
		StringBuilder paramsBuilder = new StringBuilder(content);
		paramsBuilder.append(NEW_LINE).append(NEW_LINE)
					.append("【app_name】").append(context.getString(R.string.app_name)).append(NEW_LINE)
					.append("【android_version】").append(Build.VERSION.RELEASE).append(NEW_LINE)
					.append("【app_version_code】").append(packageInfo.versionCode).append(NEW_LINE)
					.append("【model】").append(Build.MODEL).append(NEW_LINE)
					.append("【brand】").append(Build.BRAND).append(NEW_LINE)
					.append("【device_id】").append(userService.getAppUserInfo().getIdentifier());
		return paramsBuilder;
	}
}
