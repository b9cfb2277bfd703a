/*
 * Sends crash reports collected by ACRA to the backend as a form post, except in the Guice
 * DEVELOPMENT stage, where they are only logged. The constructor pulls its helpers from the
 * application's RoboGuice injector, so it can be built only after that injector is set up. send
 * then copies selected report fields, plus app and user identifiers, into a map and posts it.
 */
package com.qualeto.android.config;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Stage;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ApplicationInfoService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import roboguice.RoboGuice;

public class ErrorSender implements ReportSender {
    
    private static final Logger logger = new Logger(ErrorSender.class);

	@Inject
	private HttpHelper httpHelper;
	
	@Inject
	private ApplicationInfoService applicationInfoService;
	
	@Inject
	private UserService userService;
	
	@Inject
	private Stage stage;
	
	private Context context;

	/**
	 * Members are injected by hand because AbstractMainApplication creates this object with new,
	 * so Guice never constructs it.
	 */
	public ErrorSender(Context context) {
	    this.context = context;
		RoboGuice.getInjector(context).injectMembers(this);
	}
	
	@Override
	public void send(CrashReportData errorContent) throws ReportSenderException {
	    if (stage == Stage.DEVELOPMENT) {
	        logger.d("Skip sending crash report in stage " + stage);
	    } else {
	        try {
	            Map<String, Object> reportContents = new HashMap<String, Object>();
	            reportContents.put("app_name", context.getString(R.string.app_name));
	            reportContents.put("android_version", errorContent.get(ReportField.ANDROID_VERSION));
	            reportContents.put("app_version_name", errorContent.get(ReportField.APP_VERSION_NAME));
	            reportContents.put("app_version_code", errorContent.get(ReportField.APP_VERSION_CODE));
	            // A key missing from the meta-data Bundle yields null in the report map.
	            reportContents.put("code_version", applicationInfoService.getMetaData().get("QUALETO_CODE_VERSION"));
	            reportContents.put("model", errorContent.get(ReportField.PHONE_MODEL));
	            reportContents.put("brand", errorContent.get(ReportField.BRAND));
	            reportContents.put("crash_date", errorContent.get(ReportField.USER_CRASH_DATE));
	            reportContents.put("stack_trace", errorContent.get(ReportField.STACK_TRACE));
	            reportContents.put("custom_data", errorContent.get(ReportField.CUSTOM_DATA));
	            reportContents.put("logcat", errorContent.get(ReportField.LOGCAT));
	            
	            // Either user lookup may return null; the matching id field is then left out of
	            // the report.
	            UserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
	            if (loginUserInfo != null) {
	                reportContents.put("mobile_user_id", loginUserInfo.getUser().getId());
	            }
	            UserService.AppUserInfo appUserInfo = userService.getAppUserInfo();
	            if (appUserInfo != null) {
	                reportContents.put("device_id", appUserInfo.getIdentifier());
	            }
	            httpHelper.post("android/crash-report", reportContents);
	        } catch (IOException ioe) {
	            // Wraps the network failure in the only checked exception that ReportSender.send
	            // may throw.
	            throw new ReportSenderException("Error while sending report to Http Post Form.", ioe);
	        }
	    }
	}

}
