/*
 * Follows or unfollows a user by name with a progress-showing POST, then lets the subclass refresh
 * its adapter through updateAdapter. isFollowed is the current relation: true posts to the delete
 * endpoint, false to the add endpoint. execute(String, boolean) sets both values before running.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public abstract class ChangeRelationTask extends ProgressAsyncTask<Void> {

	@Inject
	private HttpHelper httpHelper;
	private String userName;
	private boolean isFollowed;

	protected ChangeRelationTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("u", userName);
		if(isFollowed) {
			httpHelper.post("user/follow/delete", httpParams);
		} else {
			httpHelper.post("user/follow/add", httpParams);
		}
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		updateAdapter();
	}

	public void execute(String userName, boolean isFollowed) {
		this.userName = userName;
		this.isFollowed = isFollowed;
		execute();
	}

	/**
	 * Called only from onSuccess, so it runs only after the relation change was accepted.
	 */
	protected abstract void updateAdapter();

}
