/*
 * Loads an article's HTML for an ArticlePage and hands it to the page as one JSON object together
 * with display settings, then chains a LoadArticleInfoTask. call() reads the HTML from a per-item
 * cache file. Only on a cache miss does it fetch the HTML over HTTP, resize images for this
 * screen, and cache both the HTML and the list of large image ids. processImage then queues an
 * image download job that runs once the page has loaded. cancel stops both tasks and clears the
 * article.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.model.domain.mobile.MobileItemContent;
import com.qualeto.model.service.JacksonMapper;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

import roboguice.util.RoboAsyncTask;
import roboguice.util.SafeAsyncTask;

public class LoadArticleContentTask extends RoboAsyncTask<Void> {
	private static Logger logger = new Logger(LoadArticleContentTask.class);
	// params
	private ArticleInfo articleInfo;

	// attributes
	private ArticlePage page;
	/**
	 * Shares this task's page and is started from onSuccess, so article info is requested only
	 * after the content has been set on the page.
	 */
	private LoadArticleInfoTask loadArticleInfoTask;
	/**
	 * Built up in call() and reused across runs; each run overwrites the same keys.
	 */
	private ObjectNode contentInfo;
	/**
	 * File name pattern from resources, combined with the item id by FileHelper.filePath to give
	 * one cache file per article.
	 */
	private String articleCacheFilename;

	// injections
	@Inject
	private FileHelper fileHelper;
	@Inject
	private DisplayMetrics displayMetrics;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private ImageDownloadService imageDownloadService;

	public LoadArticleContentTask(Context context, ArticlePage page) {
		super(context);
		this.page = page;
		this.loadArticleInfoTask = new LoadArticleInfoTask(context, page);
		this.contentInfo = JsonNodeFactory.instance.objectNode();
		this.articleCacheFilename = context
				.getString(R.string.path_article_filename);
	}

	/**
	 * Presets the article so the task can also be started through the inherited no-argument
	 * execute().
	 */
	LoadArticleContentTask(Context context, ArticlePage page,
			ArticleInfo articleInfo) {
		this(context, page);
		this.articleInfo = articleInfo;
	}

	// 1. load article html
	@Override
	public Void call() throws Exception {
		String content = null;
		String articleCacheFilePath = FileHelper.filePath(
				articleCacheFilename, articleInfo.getItemId());

		try {
			content = fileHelper.readAsString(articleCacheFilePath, false);
		} catch (FileNotFoundException e) {
			// A FileNotFoundException only means a cache miss, so content stays null and the
			// download branch runs. Any other read failure propagates to onException.
			logger.d("Article of itemId: " + articleInfo.getItemId()
					+ " hasn't been cached.");
		}

		// Stays null when the HTML came from the cache, which tells processImage to read the ids
		// from their file instead.
		List<String> bigImageIds = null;
		if (content == null) {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			// The batch endpoint takes a list of ids; here it is asked for a single item.
			httpParams.put("itemId[]", Arrays.asList(articleInfo.getItemId()));
			MobileItemContent itemContent = httpHelper.get(
					"batch/item/contents/v4", httpParams,
					MobileItemContent.class, articleInfo.getItemId());
			content = itemContent.getItemContent();
			// Conversion happens before writing, so the cached copy already fits this device's
			// display metrics.
			content = Utils.convertImageSize(content, displayMetrics);
			fileHelper.write(content, articleCacheFilePath, false);

			bigImageIds = itemContent.getBigImageIds();
			// The ids file is written only when there is at least one large image.
			if (!bigImageIds.isEmpty()) {
				fileHelper.write(bigImageIds, FileHelper.filePath(
						context.getString(R.string.path_article_image_ids_filename),
						articleInfo.getItemId()), false);
			}
		}
		contentInfo.put("likeCount", articleInfo.getNumUsersLikeIt());
		contentInfo.put("content", content);
		// Text size comes from preferences, falling back to the default_text_size resource integer
		// converted to float.
		contentInfo.put(
				"textSize",
				prefHelper.get(Float.class, R.id.article_text_size,
						(float) context.getResources().getInteger(
								R.integer.default_text_size)));
		contentInfo.put("isNightMode", !imageLoader.isDayMode());
		contentInfo.put("isAutoLoadImages", Utils.shouldAutoLoadImage(
				prefHelper, networkHelper));
		// Width in scaled pixels. For example, 1080 px at scaledDensity 3.0 gives 360.0.
		contentInfo.put("screenWidth", displayMetrics.widthPixels
				/ displayMetrics.scaledDensity);
		contentInfo.put("hideSourceSite", articleInfo.isHideSourceSite());
		contentInfo.put("hideDisplayTime", articleInfo.isHideDisplayTime());
		page.setContent(this.articleInfo.getItemId(),
				jacksonMapper.toJson(contentInfo));

		processImage(articleInfo.getItemId(), bigImageIds);

		return null;
	}

	/**
	 * Uses the ids just downloaded, or, when call() served the HTML from cache, reads them from
	 * the ids file. Nothing is queued for an empty list.
	 */
	void processImage(final String itemId, final List<String> bigImageIds) throws JacksonMapper.JacksonException {
		final List<String> imageIds;
		if(null == bigImageIds) {
			imageIds = fileHelper.read(
				FileHelper.filePath(
					context.getString(R.string.path_article_image_ids_filename),
					itemId
				),
				Constants.TYPE_REF_LIST_STRING
			);
		} else {
			imageIds = bigImageIds;
		}
		if (!imageIds.isEmpty()) {
			// Runs after the page reports it has loaded. The auto-load flag is evaluated again at
			// that time rather than taken from call().
			page.addJob(new ArticlePage.AfterLoadedJob(itemId) {
				@Override
				protected void work() {
					imageDownloadService.submit(itemId, imageIds, page,
                        Utils.shouldAutoLoadImage(prefHelper, networkHelper));
				}
			});
		}
	}

	// 2. load article info
	@Override
	protected void onSuccess(Void t) throws Exception {
		loadArticleInfoTask.execute(articleInfo);
	}

	/**
	 * The info task applies the counts to the activity at once if its data is already loaded,
	 * otherwise after its own load succeeds.
	 */
	public void updateAritcleInfo(BaseArticleActivity activity) {
		loadArticleInfoTask.updateArticleInfoOnSucceed(activity);
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		// A destroyed page gets no error display, and the exception is not logged.
		if (!page.isDestroyed()) {
			logger.e(e);
			page.showError();
		}
	}

	@Override
	protected void onInterrupted(Exception e) {
		logger.w("Ignored Interrupted.");
	}

	public void execute(ArticleInfo articleInfo) {
		this.articleInfo = articleInfo;
		super.execute();
	}

	private SafeAsyncTask.Task<Void> innerTask;

	@Override
	protected SafeAsyncTask.Task<Void> newTask() {
		// Creates the inner task once and returns that same object on every later call.
		if (innerTask == null) {
			innerTask = super.newTask();
		}
		return innerTask;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		try {
			try {
				// An UnsupportedOperationException from the info task is swallowed so that this
				// task is still cancelled.
				loadArticleInfoTask.cancel(mayInterruptIfRunning);
			} catch (UnsupportedOperationException e) {
			}
			return super.cancel(mayInterruptIfRunning);
		} finally {
			// Runs whether or not cancelling succeeds or throws.
			articleInfo = null;
		}
	}
}
