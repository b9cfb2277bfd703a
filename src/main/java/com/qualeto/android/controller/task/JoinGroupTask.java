/*
 * Toggles the user's membership of a discussion group by posting the group id. It goes to the quit
 * endpoint when the user is already in the group, otherwise to join, and an optional callback runs
 * on success. Callers set all three inputs with execute(groupId, joined, callback) before the
 * background call reads them.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public abstract class JoinGroupTask extends ProgressAsyncTask<JsonNode> {

	private String groupId;
	private JoinGroupCallback joinCallBack;
	/**
	 * The current membership, not the one wanted: true sends a quit.
	 */
	private boolean joined;

	@Inject
	private HttpHelper httpHelper;

	public JoinGroupTask(Context context) {
		super(context);
	}

	@Override
	public JsonNode call() throws Exception {	
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("gid", groupId);
		return httpHelper.post(joined? "discuss/group/quit" : "discuss/group/join",
				httpParams);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		if (joinCallBack != null) {
			joinCallBack.onSuccess();
		}
	}

	public void execute(String groupId, boolean joined, JoinGroupCallback callback) {
		this.groupId = groupId;
		this.joined = joined;
		joinCallBack = callback;
		execute();
	}
	
	public interface JoinGroupCallback{
		void onSuccess();
	}

}
