/*
 * Likes or unlikes a comment on the server, depending on whether the user already likes it. On
 * success or failure it shows a toast worded for the action taken. Both inputs come from
 * execute(commentId, isLikeByLoginUser).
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

public class LikeCommentTask extends ProgressWithLoginAccessTask<Void> {

	@Inject
	private HttpHelper httpHelper;
	private String commentId;
	/**
	 * The state before the action: true sends cancelLike and picks the dislike toasts, false sends
	 * like.
	 */
	private boolean isLikeByLoginUser;

	public LikeCommentTask(Context context) {
		super(context);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", commentId);
		httpHelper.post(isLikeByLoginUser ? "comment/cancelLike"
				: "comment/like", httpParams);
		return null;
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		ToastUtil.show(getContext(), isLikeByLoginUser ? R.string.toast_dislike_comment_successed
				: R.string.toast_like_comment_successed,
				Toast.LENGTH_SHORT);
	}

	public void execute(String commentId, boolean isLikeByLoginUser) {
		this.commentId = commentId;
		this.isLikeByLoginUser = isLikeByLoginUser;
		execute();
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(getContext(),
				isLikeByLoginUser ? R.string.toast_dislike_comment_failed
						: R.string.toast_like_comment_failed, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		// Cleared only after super.onFinally has run, so the Context is released once the task is
		// over.
		context = null;
	}
}
