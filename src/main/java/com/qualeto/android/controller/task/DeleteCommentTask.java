/*
 * Asks the server to delete one comment by its id through a progress task that needs login, and
 * shows a short toast with the outcome. Callers pass the id through execute(String), which stores
 * it before the background call reads it.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class DeleteCommentTask extends ProgressWithLoginAccessTask<Void> {

	@Inject
	private HttpHelper httpHelper;
	private String commentId;

	public DeleteCommentTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", commentId);
		httpHelper.post("comment/delete", httpParams);
		return null;
	}

	public void execute(String commentId) {
		this.commentId = commentId;
		execute();
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		ToastUtil.show(context, R.string.toast_delete_comment_successed,
				Toast.LENGTH_SHORT);
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.toast_delete_comment_failed,
				Toast.LENGTH_SHORT);
	}

	public String getCommentId() {
		return commentId;
	}

	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		// Drops the Context reference once the task has ended, after the superclass finalisation
		// has run, so the finished task no longer holds it.
		context = null;
	}
	
}
