/*
 * Loads the signed-in user's details from the server and builds a LoginUserInfo from the
 * response's loginUser object and email, the current cookie and the device id. It saves this
 * through UserService. On success it hands control to ActivityService for the steps after login.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;

public class GetUserInfoTask extends QualetoAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private UserService userService;
	@Inject
	private ActivityService activityService;

	/**
	 * Passed unchanged to processAfterLogin to say whether to stay in the current activity.
	 */
	private boolean remainInCurrentActivity;
	@Inject
	private JacksonMapper jacksonMapper;

	public GetUserInfoTask(Context context, boolean remainInCurrentActivity) {
		super(context);
		this.remainInCurrentActivity = remainInCurrentActivity;
	}

	@Override
	public Void call() throws Exception {
		JsonNode rootNode = httpHelper.get("user/detail",
				Collections.emptyMap());
		UserService.LoginUserInfo info = new UserService.LoginUserInfo(
				jacksonMapper.fromJson(rootNode, MobileUser.class,
						"loginUser"), jacksonMapper.fromJson(rootNode,
								String.class, "email"), httpHelper
								.getCookie(), userService.getDeviceId());
		userService.updateUserInfo(info);
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		// Runs only after updateUserInfo has returned, so the stored user info is already current.
		activityService.processAfterLogin(context, remainInCurrentActivity);
	}

}
