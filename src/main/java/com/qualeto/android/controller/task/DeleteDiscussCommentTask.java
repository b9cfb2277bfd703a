/*
 * Deletes a discussion comment on the server by id, using the discuss endpoint without reading a
 * response body. It shows a success or failure toast through the inherited contextToast. The id
 * must be passed through execute(String) so that call() sees it.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

public class DeleteDiscussCommentTask extends ProgressWithLoginAccessTask<Void> {

	@Inject
	private HttpHelper httpHelper;
	private String commentId;

	public DeleteDiscussCommentTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("commentId", commentId);
		// Unlike DeleteCommentTask, the id goes under the key commentId, not id.
		httpHelper.postNoResponse("discuss/comment/delete", httpParams);
		return null;
	}

	public void execute(String commentId) {
		this.commentId = commentId;
		execute();
	}
	
	@Override
	protected void onSuccess(Void t) throws Exception {
		contextToast.show(R.string.toast_delete_comment_successed,
				Toast.LENGTH_SHORT);
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		contextToast.show(R.string.toast_delete_comment_failed,
				Toast.LENGTH_SHORT);
	}

}
