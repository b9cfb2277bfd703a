/*
 * Shows one private-message conversation with the user named by screenName, and lets the logged-in
 * user page through older messages, send new ones and delete them. onCreate wires up the list, the
 * input bar and a single load task, then triggers a pull refresh. Each refresh runs the load task,
 * which fetches the next page and adds it to the shared MessageDetailListAdapter. Sending and
 * deleting run their own tasks, which update the same adapter and set RESULT_OK. Subclasses supply
 * the top bar and the feedback task, which is used only when the conversation is with
 * CUSTOM_SERVICE_SCREEN_NAME.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ListPopupMenuAdapter;
import com.qualeto.android.controller.adapter.MessageDetailListAdapter;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.controller.task.BaseSendFeedbackTask;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ListPopupMenu;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class BaseMessageDetailActivity extends TrackedRoboActivity {

	/**
	 * Screen name that marks the support conversation; for it, outgoing text gets a suffix and is
	 * also sent through getSendFeedbackTask.
	 */
	public static final String CUSTOM_SERVICE_SCREEN_NAME = "无觅客服";
	protected String screenName;

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private UserService userService;
	@Inject
	private ContextToast contextToast;

	private TextView msgEmpty;
	private XListView messageDetailListView;
	private EditText msgEditBox;
	private Button send;

	private MessageDetailListAdapter messageDetailListAdapter;

	private LoadMessageDetailTask loadMessageDetailTask;
	private SendPrivateMsgTask sendPrivateMsgTask;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read through getExtras from the saved state or the launch extras; onSaveInstanceState
		// stores it under the same key.
		screenName = getExtras(savedInstanceState).getString("screenName");

		setContentView(R.layout.activity_message_detail);

		initTopBar();
		initContentView();
		initBottomView();
		// The refresh listener set in initContentView executes this task, so it has to exist
		// before fakePullRefresh starts the first load.
		loadMessageDetailTask = new LoadMessageDetailTask(this);
		messageDetailListView.fakePullRefresh();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		outState.putString("screenName", screenName);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Appends the fixed app suffix only in the support conversation; both the send length check
	 * and the remaining-words counter measure this completed text, so the suffix uses up part of
	 * CONTENT_MAX_LENGTH.
	 */
	private String completeContent(String rawContent) {
		return CUSTOM_SERVICE_SCREEN_NAME.equals(screenName) ? rawContent
				+ "「发自我的Android App」" : rawContent;
	}

	private void initBottomView() {
		send = (Button) findViewById(R.id.send);

		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				String rawContent = msgEditBox.getText().toString();
				String sendContent = completeContent(rawContent);
				// Emptiness is tested on the raw text, so the suffix alone cannot pass, while the
				// limit is tested on the completed text that is actually sent.
				if (Utils.getDisplayLength(rawContent) == 0) {
					msgEditBox.setError(getString(R.string.not_null));
				} else if (Utils.getDisplayLength(sendContent) > Constants.CONTENT_MAX_LENGTH) {
					contextToast.show(getString(R.string.words_out_of_limit),
							Toast.LENGTH_SHORT);
				} else {
					// One send task is created lazily and reused for later sends; its
					// execute(String) stores the content before running.
					if (sendPrivateMsgTask == null) {
						sendPrivateMsgTask = new SendPrivateMsgTask(
								BaseMessageDetailActivity.this);
					}
					sendPrivateMsgTask.execute(sendContent);
					if (CUSTOM_SERVICE_SCREEN_NAME.equals(screenName)) {
						getSendFeedbackTask().execute(sendContent);
					}
				}
			}
		});

		final TextView wordLimit = (TextView) findViewById(R.id.word_limit);

		msgEditBox = (EditText) findViewById(R.id.message_edit_box);

		msgEditBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(final CharSequence s, final int start,
					final int before, final int count) {
				// The counter appears only once the input wraps past one line and shows
				// CONTENT_MAX_LENGTH minus the display length of the completed text, e.g. if the
				// limit were 140, typing 20 units outside the support conversation would show 120.
				if (msgEditBox.getLineCount() > 1) {
					if (!wordLimit.isShown()) {
						wordLimit.setVisibility(View.VISIBLE);
					}
					wordLimit.setText(getString(
							R.string.words_remain_count,
							String.valueOf(Constants.CONTENT_MAX_LENGTH
									- Utils.getDisplayLength(completeContent(s.toString())))));
				} else {
					if (wordLimit.isShown()) {
						wordLimit.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(final CharSequence s,
					final int start, final int count, final int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {

			}
		});
	}

	protected abstract void initTopBar();

	protected abstract BaseSendFeedbackTask getSendFeedbackTask();

	public void initContentView() {
		msgEmpty = (TextView) findViewById(R.id.msg_empty);
		messageDetailListView = (XListView) findViewById(R.id.msg_list);
		messageDetailListAdapter = new MessageDetailListAdapter(this,
				userService.getLoginUserInfo().getUser());
		messageDetailListView.setAdapter(messageDetailListAdapter);
		messageDetailListView
				.setOnRefreshListener(new XListView.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Every refresh reuses the same task instance, so its pageNumber carries
						// over between runs.
						loadMessageDetailTask.execute();
					}
				});
	}

	private class LoadMessageDetailTask extends
			QualetoAsyncTask<List<MobilePrivateMsg>> {

		/**
		 * Zero-based page to fetch next; it advances only after a non-empty page, so an empty or
		 * failed load asks for the same page again.
		 */
		private int pageNumber;

		protected LoadMessageDetailTask(final Context context) {
			super(context);
		}

		@Override
		public List<MobilePrivateMsg> call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("u", screenName);
			httpParams.put("p", pageNumber);
			return httpHelper.get("message/detail",
					httpParams,
					new TypeReference<LinkedList<MobilePrivateMsg>>() {
					}, "messages");
		}

		@Override
		protected void onSuccess(final List<MobilePrivateMsg> privateMsgs)
				throws Exception {
			// An empty first page means there is no conversation, so the empty view shows; an
			// empty later page only means no older messages remain.
			if (privateMsgs.isEmpty()) {
				if (pageNumber == 0) {
					msgEmpty.setVisibility(View.VISIBLE);
				} else {
					contextToast.show(R.string.no_earlier_messages,
							Toast.LENGTH_SHORT);
				}
			} else {
				msgEmpty.setVisibility(View.GONE);
				// Each page is reversed before it reaches the adapter, so within a page the order
				// is the opposite of the server's.
				Collections.reverse(privateMsgs);
				messageDetailListAdapter.addPrivateMsg(privateMsgs);
				// Only after the first page does the list jump to its last item; later pages leave
				// the scroll position alone.
				if (pageNumber == 0) {
					messageDetailListView.setSelection(messageDetailListAdapter
							.getCount() - 1);
				}
				pageNumber++;
			}
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Stops the refresh indicator started by the pull or by fakePullRefresh.
			messageDetailListView.onRefreshComplete();
		}

		@Override
		protected void processOwnException(final Exception e)
				throws RuntimeException {
			contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
		}
	}

	public void clearMessage(final View view) {
		msgEditBox.setText("");
	}

	public void deleteMessage(final View view) {
		// The tapped row's view tag must hold its Integer list index; the message id is looked up
		// from the adapter only when the menu item is chosen.
		final int index = (Integer) view.getTag();
		new ListPopupMenu<String>(this, imageLoader.skinMode()) {

			@Override
			protected PopupMenuAdapter<String> createAdapter(
					final Context context) {
				return new ListPopupMenuAdapter(context,
						R.array.dialog_private_msg_detail_long_click);
			}
			
			@Override
			protected void onMenuItemClicked(final View view,
					final int position) {
				// Only the first entry of the menu array triggers deletion; other positions do
				// nothing.
				if (position == 0) {
					new DeletePrivateMsgTask(getContext()).execute(
							messageDetailListAdapter.getIdByIndex(index), index);
				}
			}
		}.show();
	}

	private class SendPrivateMsgTask extends ProgressAsyncTask<JsonNode> {
		/**
		 * Set by execute(String) and read by both call and onSuccess, so the message shown locally
		 * matches what was posted.
		 */
		private String content;

		protected SendPrivateMsgTask(final Context context) {
			super(context);
		}

		@Override
		public JsonNode call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("u", screenName);
			httpParams.put("c", content);
			return httpHelper.post("message/add", httpParams);
		}

		@Override
		protected void onSuccess(final JsonNode result) throws Exception {
			// The reply carries success, and then either the receiver's userName, an optional
			// userPic and the new message id, or an error text that is toasted.
			boolean success = result.get("success").asBoolean();
			if (success) {
				String name = result.get("userName").asText();
				String pic = result.get("userPic") == null ? null : result
						.get("userPic").asText();
				String msgId = result.get("id").asText();
				// Builds the sent message locally from the reply instead of reloading the page,
				// with the logged-in user as sender and the current time.
				MobileUser receiver = new MobileUser(null, name, null, pic, null);
				MobilePrivateMsg privateMsg = new MobilePrivateMsg(msgId,
						userService.getLoginUserInfo().getUser(), receiver,
						content, true, Utils.now());
				messageDetailListAdapter.addPrivateMsg(privateMsg);
				if (msgEmpty.isShown()) {
					msgEmpty.setVisibility(View.GONE);
				}
				messageDetailListView
						.setSelection(messageDetailListAdapter.getCount() - 1);
				msgEditBox.setText("");
				// Tells the calling screen that the conversation changed.
				BaseMessageDetailActivity.this.setResult(RESULT_OK);
			} else {
				contextToast.show(result.get("error").asText(),
						Toast.LENGTH_SHORT);
			}
		}

		public void execute(final String content) {
			this.content = content;
			this.execute();
		}

		@Override
		protected void processOwnException(final Exception e)
				throws RuntimeException {
			contextToast.show(R.string.toast_send_failed, Toast.LENGTH_SHORT);
		}
	}

	private class DeletePrivateMsgTask extends QualetoAsyncTask<Void> {
		private String msgId;
		/**
		 * Adapter position removed on success; it is taken from the row tag when the menu opens,
		 * so it counts on the list not shifting before the reply.
		 */
		private int index;

		protected DeletePrivateMsgTask(final Context context) {
			super(context);
		}

		@Override
		public Void call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("mid", msgId);
			httpHelper
					.postNoResponse(
							"message/detail/delete",
							httpParams);
			return null;
		}

		@Override
		protected void onSuccess(final Void v) throws Exception {
			messageDetailListAdapter.delete(index);
			contextToast.show(R.string.toast_delete_succeed,
					Toast.LENGTH_SHORT);
			BaseMessageDetailActivity.this.setResult(RESULT_OK);
		}

		/**
		 * Stores the id and index before running, because call and onSuccess read them from
		 * fields.
		 */
		public void execute(final String msgId, final int index) {
			this.msgId = msgId;
			this.index = index;
			this.execute();
		}

		@Override
		protected void processOwnException(final Exception e)
				throws RuntimeException {
			contextToast.show(R.string.toast_delete_error, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void updateSkins(final SkinMode skinMode) {
		// Fetched once for the three text colors set below.
		Resources res = getResources();
		findViewById(R.id.container).setBackgroundResource(
				R.color.color_6);
		Utils.updateViewBackgroundResource(
				findViewById(R.id.bottom_menu_layout),
				R.drawable.bottom_bar_bg_night);
		Utils.updateViewBackgroundResource(msgEditBox, R.drawable.white_bg_night);
		msgEditBox.setTextColor(res.getColor(R.color.color_12));
		Utils.updateViewBackgroundResource(send, R.drawable.send_button_bg_night);
		send.setTextColor(res.getColor(R.color.color_4));
		msgEmpty.setTextColor(res.getColor(R.color.color_9));
	}
}
