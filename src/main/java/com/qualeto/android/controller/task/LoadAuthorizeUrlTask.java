/*
 * Asks the server for an authorization URL for a social connect app and launches the matching
 * OAuth screen with it. Whether the user is logged in is decided once, at construction. That
 * choice selects both the endpoint (tool/authapp or reg/authapp) and the component afterAuthorize
 * starts. For QQ the response's ts value is also passed on. A response without authUrl shows a
 * toast instead of launching anything.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class LoadAuthorizeUrlTask extends ProgressAsyncTask<JsonNode> {

	private final MobileSocialConnectApp app;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private HttpHelper httpHelper;
	private boolean isLoginUser;
	private String url;
	private boolean remainInCurrentActivity;

	public LoadAuthorizeUrlTask(Context context, MobileSocialConnectApp app, boolean remainInCurrentActivity) {
		this(context, app);
		this.remainInCurrentActivity = remainInCurrentActivity;
	}

	public LoadAuthorizeUrlTask(Context context, MobileSocialConnectApp app) {
		super(context);
		this.app = app;
		// Login state is captured here, so a later login or logout does not change this task's
		// endpoint or target.
		this.isLoginUser = userService.isLoggedIn();
		this.url = isLoginUser ? "tool/authapp" : "reg/authapp";
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("app", app);
		return httpHelper.get(url, httpParams);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		Bundle bundle = new Bundle();
		if (app == MobileSocialConnectApp.QQ) {
			// Only QQ responses have their ts field copied into the bundle.
			bundle.putString("ts", jacksonMapper.fromJson(result, String.class, "ts"));
		}
		String authUrl = jacksonMapper.fromJson(result, String.class,
			"authUrl");
		if (authUrl != null) {
			bundle.putString("authUrl", authUrl);
			afterAuthorize(bundle);
		} else {
			ToastUtil
            .show(context, R.string.toast_reg_url_failed, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Both branches use the same request code. Only the connect screen, used when not logged in,
	 * receives the remainInCurrentActivity flag, which defaults to false with the two-argument
	 * constructor.
	 */
	protected void afterAuthorize(Bundle bundle) {
		if (isLoginUser) {
			Utils.startActivityForResult(
                (Activity) context,
                R.string.uri_weibo_oauth_component,
                bundle,
                (short) R.id.request_code_weibo_oauth_activity);
		} else {
			bundle.putBoolean("remainInCurrentActivity", remainInCurrentActivity);
			Utils.startActivityForResult(
                (Activity) context,
                R.string.uri_weibo_connect_component,
                bundle,
                (short) R.id.request_code_weibo_oauth_activity);
		}
	}
}
