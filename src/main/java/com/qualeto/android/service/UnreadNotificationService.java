package com.qualeto.android.service;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.model.domain.AppUnreadNotificationCount;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;

import java.util.HashMap;

import org.codehaus.jackson.JsonNode;

import roboguice.util.SafeAsyncTask;

/**
 * 定时（每分钟）向服务器查询未读的提醒、私信、粉丝和讨论回复数，存入MainApplication后发出本地广播。
 * 只在登录时查询；主界面关闭（退出应用）后停止。
 */
@Singleton
public class UnreadNotificationService {
	private static final Logger logger = new Logger(UnreadNotificationService.class);

	private static final long POLL_INTERVAL_IN_MILLIS = 60 * 1000L;

	@Inject
	private Application application;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private UserService userService;
	@Inject
	private ActivityService activityService;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			if (activityService.getMainActivity() == null) {
				logger.d("Main activity is gone, stop polling unread notifications.");
				return;
			}
			if (userService.isLoggedIn()) {
				new LoadUnreadCountTask().execute();
			}
			mainHandler.postDelayed(this, POLL_INTERVAL_IN_MILLIS);
		}
	};

	/**
	 * 立即查询一次，之后每分钟一次；重复调用只保留一个轮询
	 */
	public void start() {
		mainHandler.removeCallbacks(pollTask);
		mainHandler.post(pollTask);
	}

	private class LoadUnreadCountTask extends SafeAsyncTask<JsonNode> {

		private LoadUnreadCountTask() {
			super(mainHandler);
		}

		@Override
		public JsonNode call() throws Exception {
			return httpHelper.get("notification/unread", new HashMap<String, Object>());
		}

		@Override
		protected void onSuccess(JsonNode rootNode) throws Exception {
			if (!userService.isLoggedIn()) {
				return;
			}
			AppUnreadNotificationCount count = ((MainApplication) application).getUnreadNotificationCount();
			count.setNumNotification(intValue(rootNode, "numNotification"));
			count.setNumMsg(intValue(rootNode, "numMsg"));
			count.setNumFriendNotification(intValue(rootNode, "numFriendNotification"));
			count.setNumFollowNotification(intValue(rootNode, "numFollowNotification"));
			count.setNumUnreadThreadReplies(intValue(rootNode, "numUnreadThreadReplies"));
			count.setNumUnreadCommentReplies(intValue(rootNode, "numUnreadCommentReplies"));

			LocalBroadcastManager.getInstance(application).sendBroadcast(
					new Intent(application.getString(R.string.unread_notification_count_received_action)));
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			logger.w("Load unread notification count error", e);
		}

		private int intValue(JsonNode rootNode, String fieldName) {
			JsonNode node = rootNode.get(fieldName);
			return node == null ? 0 : node.getValueAsInt();
		}
	}
}
