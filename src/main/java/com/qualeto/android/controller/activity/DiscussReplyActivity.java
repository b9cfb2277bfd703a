/*
 * Posts a reply to a discussion thread, optionally aimed at one comment and carrying an image id,
 * on top of BaseDiscussPublishActivity, which supplies the content field, the top bar and the
 * publish flow. The thread and comment ids come from the launch intent or the saved state, and the
 * publish button is re-checked after every text edit. publish hands the text and image id to a
 * reused task that posts them to "discuss/comment/add". On success the activity returns RESULT_OK
 * to its caller and closes; a server "error" field or an exception shows a toast and keeps the
 * screen open.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.inject.ContentView;

@ContentView(R.layout.activity_discuss_reply)
public class DiscussReplyActivity extends BaseDiscussPublishActivity {
	private static final String EXTRA_THREAD_ID = "threadId";
	/**
	 * When no comment id is given, the "rcid" parameter is left out of the post.
	 */
	private static final String EXTRA_COMMENT_ID = "commentId";

	private PublishThreadCommentTask publishThreadCommentTask;
	private String threadId;
	private String commentId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = Utils.getExtras(savedInstanceState, this);
		threadId = extras.getString(EXTRA_THREAD_ID);
		commentId = extras.getString(EXTRA_COMMENT_ID);

		// Re-evaluates the publish button after each edit, so it follows whether there is anything
		// to publish.
		contentView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				updatePublishBtnState();
			}
		});
		contentView.setMinLines(3);
	}

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.reply_thread));
		super.initTopBar();
	}

	@Override
	protected void publish(String imageId) {
		if (publishThreadCommentTask == null) {
			publishThreadCommentTask = new PublishThreadCommentTask(this);
		}
		publishThreadCommentTask.execute(contentView.getText().toString(), imageId);
	}

	@Override
	protected void updatePublishBtnState() {
		topBar.getRightTextButton().setEnabled(hasPublishContent());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString(EXTRA_THREAD_ID, threadId);
		outState.putString(EXTRA_COMMENT_ID, commentId);
	}

	public static void startFrom(Activity activity, String threadId, String commentId) {
		Intent intent = new Intent(activity, DiscussReplyActivity.class);
		intent.putExtra(EXTRA_THREAD_ID, threadId);
		intent.putExtra(EXTRA_COMMENT_ID, commentId);
		// Started for a result with request code 0, so the caller can react to the RESULT_OK set
		// after a successful post.
		activity.startActivityForResult(intent, 0);
	}

	private class PublishThreadCommentTask extends QualetoAsyncTask<JsonNode> {
		@Inject
		private HttpHelper httpHelper;
		/**
		 * Set by execute(String, String) just before the run and read in call(); calling the plain
		 * execute() would post whatever values an earlier run left here.
		 */
		private String content;
		private String imageId;

		protected PublishThreadCommentTask(Context context) {
			super(context);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("threadId", threadId);
			httpParams.put("content", content);

			// Example: commentId "c7" with a null imageId sends threadId, content and rcid=c7,
			// with no imageId parameter.
			if (commentId != null) {
				httpParams.put("rcid", commentId);
			}
			if (imageId != null) {
				httpParams.put("imageId", imageId);
			}

			return httpHelper.post("discuss/comment/add", httpParams);
		}

		@Override
		protected void onSuccess(JsonNode node) throws Exception {
			// A response can succeed at the transport level yet carry an "error" field; its text
			// is shown, and the activity stays open so the user can edit and retry.
			if (node.has("error")) {
				contextToast.show(node.get("error").asText(), Toast.LENGTH_SHORT);
			} else {
				contextToast.show(R.string.discuss_comment_replied, Toast.LENGTH_SHORT);

				setResult(Activity.RESULT_OK);
				finish();
			}
		}

		@Override
		protected void processOwnException(Exception e) throws RuntimeException {
			contextToast.show(R.string.toast_reply_thread_failed, Toast.LENGTH_SHORT);
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Dismisses the inherited progress dialog on every outcome, but only while it is still
			// showing.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		/**
		 * Entry point for each publish: it stores the arguments that call() reads and then starts
		 * the run.
		 */
		public void execute(String content, String imageId) {
			this.content = content;
			this.imageId = imageId;

			execute();
		}
	}
}
