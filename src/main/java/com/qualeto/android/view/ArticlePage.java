package com.qualeto.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.task.LoadArticleContentTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticlePage extends RelativeLayout {
	private static final Logger logger = new Logger(ArticlePage.class);
	private LinearLayout progressBar;
	private RelativeLayout message;
	private TextView error;
	private PageWebView webView;
	
	private Handler handler;
	/**
	 * Written in the WebView callback and read by addJob, so it is volatile; nothing in this class
	 * sets it back to false.
	 */
	private volatile boolean loadFinished;
	/**
	 * Holds jobs added before the page finished loading; drained in onPageFinished.
	 */
	private ConcurrentLinkedQueue<AfterLoadedJob> waitingJobs;
	
	/**
	 * One reused instance per JavaScript function: calling its setter again before the job runs
	 * replaces its item id and parameter, and the queue may then hold the same instance twice,
	 * both running with the latest values.
	 */
	private JsJob setContentJob;
	private JsJob setArticleInfoJob;
	private JsJob updateCommentsCountJob;
	private LoadArticleContentTask loadTask;
	private WebLocationHandler webLocationHandler;
	private String itemId;
	private String title;
	
	public ArticlePage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		message = (RelativeLayout)findViewById(R.id.message);
		progressBar = (LinearLayout) findViewById(R.id.progress_bar);
		error = (TextView) findViewById(R.id.error);
		webView = (PageWebView) findViewById(R.id.web_view);
		
		// CookieManager is a process-wide singleton, so this turns cookies off for every WebView
		// in the app, not just this one.
		CookieManager.getInstance().setAcceptCookie(false);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		webLocationHandler = new WebLocationHandler(getContext(), this);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				// Set before draining so jobs added from now on go through the handler instead of
				// the queue; queued jobs for another item id are discarded.
				loadFinished = true;
				while (true) {
					AfterLoadedJob afterLoadedJob = waitingJobs.poll();
					if (afterLoadedJob == null)
						break;
					if (afterLoadedJob.itemId.equals(itemId)) {
						afterLoadedJob.work();
					}
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean overrided = false;
				// substringAfter returns an empty string when the marker is absent, so ordinary
				// URLs fall through to the default handling.
				String infoStr = StringUtils.substringAfter(url, "qualeto://hybrid?info=");
				if (infoStr.length() == 0) {
					overrided = super.shouldOverrideUrlLoading(view, url);
				} else {
					try {
						// After decoding, the text must be a JSON object such as
						// {"action":"loadImage","args":{"imageId":"a1"}}; args is required even
						// for actions that use none.
						infoStr = URLDecoder.decode(infoStr, "UTF-8");
						JSONObject info = new JSONObject(infoStr);
						String action = info.getString("action");
						JSONObject args = info.getJSONObject("args");
						if ("setContentFinish".equals(action)) {
							// The page reports it has rendered the content: scroll to the top and
							// hide the message overlay, which makes isContentLoaded return true.
							webView.scrollTo(0, 0);
							message.setVisibility(View.GONE);
						} else if ("showImageInGallery".equals(action)) {
							webLocationHandler.showImageInGallery(args.getString("imageId"));
						} else if ("clickOnInternalLink".equals(action)) {
							webLocationHandler.clickOnInternalLink(args.getString("url"));
						} else if ("clickOnExternalLink".equals(action)) {
							webLocationHandler.clickOnExternalLink(args.getString("url"));
						} else if ("clickOnSourceLink".equals(action)) {
							webLocationHandler.clickOnSourceLink(args.getString("url"));
						} else if ("loadImage".equals(action)) {
							webLocationHandler.loadImage(args.getString("imageId"));
						} else if ("clickOnUsersLikeIt".equals(action)) {
							webLocationHandler.clickOnUsersLikeIt();
						} else if ("clickOnCollectionFolder".equals(action)) {
							webLocationHandler.clickOnCollectionFolder(args.getString("folderName"), args.optString("screenName", null));
						} else if ("clickOnSubscriptionPreview".equals(action)) {
							webLocationHandler.clickOnSubscriptionPreview(args.getString("id"), args.getString("name"));
						} else if ("clickOnRelatedItem".equals(action)) {
							webLocationHandler.clickOnRelatedItem(args.getString("id"));
						} else {
							// An unknown action, a missing key or bad JSON ends in an unchecked
							// exception on the WebView callback rather than a false return.
							throw new IllegalArgumentException("Can not handle action: " + action);
						}
						// Returning true stops the WebView from navigating to the bridge URL.
						overrided = true;
					} catch (JSONException e) {
						throw new RuntimeException(e);
					} catch (UnsupportedEncodingException e) {
						throw new RuntimeException(e);
					}
				}
				return overrided;
			}
		});
		
		waitingJobs = new ConcurrentLinkedQueue<AfterLoadedJob>();
		handler = new Handler();
		setContentJob = new JsJob("setContent");
		setArticleInfoJob = new JsJob("setArticleInfo");
		updateCommentsCountJob = new JsJob("updateCommentsCount");
		// Finishing this load triggers onPageFinished, which releases the queued jobs.
		webView.loadUrl("file:///android_asset/article.html");
		webView.setBackgroundColor(getResources().getColor(R.color.light_blue));
		
		loadTask = new LoadArticleContentTask(getContext(), this);
	}
	
	public String getItemId() {
		return itemId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public PageWebView getWebView() {
		return webView;
	}
	
	public boolean isContentLoaded() {
		// Relies on the setContentFinish action hiding the message view; isShown also requires
		// every ancestor to be visible, so a hidden or detached page counts as loaded too.
		return !message.isShown();
	}
	
	public void setContent(String itemId, String contentInfo) {
		setContentJob.setItemId(itemId);
		setContentJob.setParam(contentInfo);
		addJob(setContentJob);
	}
	
	public void setArticleInfo(String itemId, String articleInfo) {
		setArticleInfoJob.setItemId(itemId);
		setArticleInfoJob.setParam(articleInfo);
		addJob(setArticleInfoJob);
	}
	
	public void updateCommentsCount(String itemId, String commentCount) {
		updateCommentsCountJob.setItemId(itemId);
		updateCommentsCountJob.setParam(commentCount);
		addJob(updateCommentsCountJob);
	}
	
	/**
	 * Posted to the handler, which belongs to the thread that inflated the view, so this may be
	 * called from another thread.
	 */
	public void replaceImageSrc(final String imageId, final String localImageName) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				String imageIdLiteral = StringEscapeUtils.escapeJavaScript(imageId);
				String localImageNameLiteral = StringEscapeUtils.escapeJavaScript(localImageName);
				// 34 is the length of the fixed text: 11 for "javascript:", 17 for
				// "replaceImageSrc('", 4 for "', '" and 2 for "')".
				StringBuilder builder = new StringBuilder(34+imageIdLiteral.length()+localImageNameLiteral.length());
				builder.append("javascript:");
				builder.append("replaceImageSrc('");
				builder.append(imageIdLiteral);
				builder.append("', '");
				builder.append(localImageNameLiteral);
				builder.append("')");
				executeJs(builder.toString());
			}
		});
	}
	
	public void updateWebViewSkin(SkinMode skinMode) {
		String nightSkin = String.valueOf(skinMode == SkinMode.NIGHT);
		// Produces javascript:updateSkins(true) in night mode and javascript:updateSkins(false)
		// otherwise.
		executeJs(StringUtils.replace("javascript:updateSkins({{nightMode}})", "{{nightMode}}", nightSkin));
	}
	
	public void updateFontSize(float textSize) {
		// The float is appended in Java's format, e.g. 16.5 gives javascript:setFontSize(16.5).
		executeJs("javascript:setFontSize("+textSize+")");
	}
	
	public void updateLikeState(boolean isLike)
	{
		executeJs("javascript:updateLikeState(" + isLike + ")");
	}
	
	private void executeJs(String js) {
		// A null item id marks the page as destroyed, and destroy() has then destroyed the WebView
		// too.
		if (isDestroyed()) {
			logger.w("Can not execute javascript on a destroied ArticlePage.");
			return;
		}
		webView.loadUrl(js);
	}
	
	public void showError() {
		progressBar.setVisibility(View.GONE);
		error.setVisibility(View.VISIBLE);
	}
	
	public void load(ArticleInfo articleInfo) {
		// Set before the task runs, because jobs the task adds are matched against this id.
		itemId = articleInfo.getItemId();
		title = articleInfo.getTitle();
		webLocationHandler.setArticleInfo(articleInfo);
		loadTask.execute(articleInfo);
	}
	
	public void setActivity(BaseArticleActivity activity) {
		webLocationHandler.setActivity(activity);
		loadTask.updateAritcleInfo(activity);
	}
	
	/**
	 * Once the page has loaded, the job is posted and its item id is checked again when it runs,
	 * so a job for a page that was destroyed or switched to another item in the meantime is
	 * dropped.
	 */
	public void addJob(final AfterLoadedJob job) {
		if (loadFinished) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (job.itemId.equals(itemId)) {
						job.work();
					}
				}
			});
		} else {
			waitingJobs.add(job);
		}
	}
	
	public void destroy() {
		// Cleared first so that posted jobs and executeJs calls become no-ops.
		itemId = null;
		webLocationHandler.reset();
		webView.setReachBottomListener(null);
		try {
			// An UnsupportedOperationException from cancelling is ignored so the remaining cleanup
			// still runs.
			loadTask.cancel(true);
		} catch (UnsupportedOperationException e) {
		}
		removeView(webView);
		webView.destroy();
	}

	public boolean isDestroyed() {
		return itemId == null;
	}
	
	private class JsJob extends AfterLoadedJob {
		private String methodName;
		private String param;
		
		private JsJob(String methodName) {
			this.methodName = methodName;
		}
		
		@Override
		protected void work() {
			// 13 covers "javascript:" plus the two parentheses; the parameter is inserted as raw
			// script, so callers pass a JavaScript expression such as JSON text.
			StringBuilder builder = new StringBuilder(13+methodName.length()+param.length());
			builder.append("javascript:");
			builder.append(methodName);
			builder.append("(");
			builder.append(param);
			builder.append(")");
			webView.loadUrl(builder.toString());
		}
		
		public void setParam(String param) {
			this.param = param;
		}
	}
	
	/**
	 * Work to run against the page once it has loaded, tagged with the item id it belongs to.
	 */
	public abstract static class AfterLoadedJob {
		private String itemId;
		
		/**
		 * Private, so only classes nested in ArticlePage, such as JsJob, can create a job without
		 * an item id and set it later.
		 */
		private AfterLoadedJob() {
		}
		
		public AfterLoadedJob(String itemId) {
			this.itemId = itemId;
		}
		
		protected void setItemId(String itemId) {
			this.itemId = itemId;
		}
		abstract protected void work();
	}
}
