/*
 * Binds a social-connect app to the user's account with a progress-showing POST. The path depends
 * on login state: logged-in users go to the tool bind path with the app name as a query value,
 * others to the login bind path with the app name as a path segment. Parameters come from
 * execute(Map).
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class AuthorizeTask extends ProgressAsyncTask<JsonNode> {
	
	@Inject
	protected HttpHelper httpHelper;
	private MobileSocialConnectApp app;
	private Map<String, Object> params;

	public AuthorizeTask(Context context, MobileSocialConnectApp app) {
		super(context);
		this.app = app;
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.putAll(params);
		httpParams.put("app", app);
		String path = userService.isLoggedIn() ? "tool/bindapp?app=" + app.name() : "login/bindapp/" + app.name();
		return httpHelper.post(path, params);
	}

	public void execute(Map<String, Object> params) {
		this.params = params;
		execute();
	}
}
