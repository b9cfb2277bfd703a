/*
 * Registers the device with the server by posting its device id to "first" and stores the returned
 * cookie together with that id as the app's user info. execute(Context, LoadCallback) starts it. A
 * null callback makes the run background work with no dialog or notifications, while a non-null
 * callback gets a progress dialog plus success, failure and finally calls. Non-network failures
 * re-run the task until three attempts have failed; a network error stops at once. release
 * dismisses the dialog and drops the context when the run is over.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.ProgressingDialog;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.util.SafeAsyncTask;

public class AuthenticateTask extends SafeAsyncTask<JsonNode> {
	
	public static abstract class LoadCallback {
		protected abstract void onSuccess();
		protected abstract void onException();
		protected void onFinally() {};
	}

	/**
	 * Counts attempts, not retries: failures one and two re-run the task, and the third makes
	 * tryCount 3 and ends it.
	 */
	private static final int RETRY_COUNT_LIMIT = 3;

	private static final Logger logger = new Logger(AuthenticateTask.class);
	
	private Context context;
	private HttpHelper httpHelper;
	private LoadCallback callback;
	private int tryCount;
	private boolean success;
	private ProgressingDialog progressDialog;
	private UserService userService;
	private String identifier;
	
	public AuthenticateTask(HttpHelper httpHelper, UserService userService) {
		this.httpHelper = httpHelper;
		this.userService = userService;
	}

	@Override
	protected void onPreExecute() throws Exception {
		// The dialog is created only when absent and shown only when not already showing, so
		// retries reuse one dialog.
		if(!isBackgroundWork() && progressDialog == null)
			progressDialog = new ProgressingDialog(context);
		if(progressDialog != null && !progressDialog.isShowing())
			progressDialog.show();
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		identifier = userService.getDeviceId();
		params.put("device", identifier);
		return httpHelper.post("first", params);
	}

	@Override
	protected void onSuccess(JsonNode rootNode) throws Exception {
		userService.updateUserInfo(new UserService.AppUserInfo(rootNode.get("cookie").asText(), identifier));
		if(!isBackgroundWork())
			callback.onSuccess();
		success = true;
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		// A network error shows its toast even in background mode and releases immediately without
		// any retry.
		if(e instanceof HttpHelper.NetworkErrorException) {
			ToastUtil.show(context, R.string.network_error, Toast.LENGTH_LONG);
			if(!isBackgroundWork())
				callback.onException();
			release();
		} else {
			logger.e(e);
			tryCount++;
			if(tryCount < RETRY_COUNT_LIMIT) {
				// Re-runs this same instance, keeping the context, callback and dialog of the
				// failed attempt.
				execute();
			} else {
				if(!isBackgroundWork()) {
					ToastUtil.show(context, R.string.toast_fail_authenticate, Toast.LENGTH_LONG);
					callback.onException();
				}
			}
		}
	}
	
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		boolean result = super.cancel(mayInterruptIfRunning);
		release();
		return result;
	}

	@Override
	protected void onInterrupted(Exception e) {
		logger.w("Authentication interrupted.");
	}
	
	private boolean isBackgroundWork() {
		// Background mode is defined purely by the absence of a callback.
		return callback == null;
	}
	
	@Override
	protected void onFinally() throws RuntimeException {
		if(!isBackgroundWork())
			callback.onFinally();
		// onFinally runs after every attempt, so release waits until the run succeeded or all
		// tries are used, keeping the dialog and context alive between retries.
		if(success || tryCount >= RETRY_COUNT_LIMIT)
			release();
	}
	
	public void release() {
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		context = null;
	}

	public void execute(Context context, LoadCallback callback) {
		// Any attempt still running is cancelled before the state is reset; an
		// UnsupportedOperationException from cancel is ignored.
		try {
			this.cancel(true);
		} catch(UnsupportedOperationException e) {
			
		}
		this.context = context;
		this.callback = callback;
		tryCount = 0;
		success = false;
		execute();
	}
}
