/*
 * Fetches an article's info JSON by item id, passes the raw string to the ArticlePage, and pushes
 * like state and like and comment counts to an activity. The activity may arrive before or after
 * the download. updateArticleInfoOnSucceed stores it and applies the data at once if the parsed
 * node exists. onSuccess applies the data if an activity is already stored. onFinally clears the
 * article and activity, and keeps the parsed JSON only when no activity consumed it, so a later
 * activity can still use it.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.model.service.JacksonMapper;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;

import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

public class LoadArticleInfoTask extends RoboAsyncTask<String> {
	private static final Logger logger = new Logger(LoadArticleInfoTask.class);

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private UserService userService;

	private ArticlePage page;
	private ArticleInfo articleInfo;
	/**
	 * Parsed on the background thread in call() and read later on the UI thread.
	 */
	private JsonNode articleInfoJson;
	private BaseArticleActivity activity;

	public LoadArticleInfoTask(Context context, ArticlePage page) {
		super(context);
		this.page = page;
	}

	@Override
	public String call() throws Exception {
		String articleInfoJson = httpHelper.getAsString(context
				.getString(R.string.http_path_article_info,
						articleInfo.getItemId()), Collections.emptyMap());
		// Parsing here means malformed JSON fails in the background and goes to onException before
		// the page receives the string.
		this.articleInfoJson = jacksonMapper.createNode(articleInfoJson);
		return articleInfoJson;
	}

	@Override
	protected void onSuccess(String articleInfoJson) throws Exception {
		page.setArticleInfo(articleInfo.getItemId(), articleInfoJson);
		doUpdateAritlceInfo();
	}

	public void updateArticleInfoOnSucceed(BaseArticleActivity activity) {
		this.activity = activity;
		if (articleInfoJson != null) {
			doUpdateAritlceInfo();
		}
	}

	/**
	 * Does nothing without an activity. Expects the node to carry all four fields read below.
	 */
	private void doUpdateAritlceInfo() {
		if (activity == null) {
			return;
		}
		activity.updateArticleInfoAndDisplay(
				articleInfoJson.get("isLikedByLoginUser").getBooleanValue(),
				articleInfoJson.get("likeCount").getLongValue(),
				articleInfoJson.get("commentCount").getLongValue(),
				articleInfoJson.get("weiboCommentCount").getLongValue());
	}

	public void execute(ArticleInfo articleInfo) {
		this.articleInfo = articleInfo;
		super.execute();
	}

	@Override
	protected void onInterrupted(Exception e) {
		logger.w("Ignored Interrupted.");
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		// An authentication failure marks the stored user info invalid and starts re-login from
		// the stored activity. Network errors are dropped silently; all other errors are logged.
		if (e instanceof HttpHelper.AuthenticationException) {
			userService.markUserInfoInvalid();
			Utils.reLogin(activity);
		} else if (!(e instanceof HttpHelper.NetworkErrorException)) {
			logger.e(e);
		}
	}

	private SafeAsyncTask.Task<String> innerTask;

	@Override
	protected SafeAsyncTask.Task<String> newTask() {
		if (innerTask == null) {
			innerTask = super.newTask();
		}
		return innerTask;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		try {
			return super.cancel(mayInterruptIfRunning);
		} finally {
			// Cancellation goes through the same cleanup as a finished run.
			onFinally();
		}
	}

	@Override
	protected void onFinally() throws RuntimeException {
		articleInfo = null;
		// kept for an activity that comes after the load (updateArticleInfoOnSucceed)
		if (activity != null) {
			articleInfoJson = null;
		}
		activity = null;
	}
}
