/*
 * Reports a finished prompt to the server as background work and, only after that post succeeds,
 * starts the injected LoadUserDetailInfoTask to reload the user's details. It must be started
 * through execute(MobilePrompt), since call sends the stored prompt.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobilePrompt;

import java.util.HashMap;
import java.util.Map;

public class AddPromptTask extends QualetoAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;
	
	private MobilePrompt prompt;
	
	public AddPromptTask(Context context) {
		super(context);
		setBackgroudWork(true);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("prompt", prompt);
		httpHelper.postNoResponse("user/prompt/done", httpParams);
		return null;
	}

	public void execute(MobilePrompt prompt) {
		this.prompt = prompt;
		execute();
	}
	
	@Override
	protected void onSuccess(Void t) throws Exception {
		// Runs only on success, so a failed post does not trigger a reload of user details.
		loadUserDetailInfoTask.execute(context, true, null);
	}
}
