/*
 * Robolectric tests of the main screen against the test server: pull-to-refresh and load-more in
 * the XListView, preloading articles on wifi, the site and friends feeds, a deals page and
 * recommended apps shown in WebViews, the cap on stored read marks, and the file cache of channel
 * lists. ArticlePageTest.row tells whether a title is listed, and the LoadedUrls shadow records
 * what WebViews loaded. Cached lists and read marks are read and rewritten through FileHelper, so
 * tests can change the files that the app uses.
 */
package com.qualeto.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.WebViewActivity;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.fragment.ReaderListFragment;
import com.qualeto.android.controller.fragment.RecommendationFragment;
import com.qualeto.android.controller.task.LoadReaderItemsTask;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

/** Channels and feeds: B1-B6, the main screen's side of A7, the read marks cap and the 12-hour list cache. */
@Config(shadows = LoadedUrls.class)
public class ChannelsTest extends AppTestCase {

	@Test
	public void channelListRefreshesOnPullAndLoadsMore() throws Exception {
		MainActivity main = openMainScreen();
		XListView list = (XListView) main.findViewById(R.id.reader_list);
		// This article is not listed at first; it appears only once more items load from the
		// footer.
		assertNull(ArticlePageTest.row(main, "城市马拉松下月开跑"));
		// This starts a refresh as if the user had pulled the list down.
		list.fakePullRefresh();
		waitUntil(() -> ArticlePageTest.row(main, "新款手机发布，续航提升三成") != null);
		View footer = list.findViewById(R.id.xlistview_footer_hint_textview);
		// the footer loads more once the refresh is over
		waitUntil(() -> ((View) footer.getParent()).performClick() && ArticlePageTest.row(main, "城市马拉松下月开跑") != null);
	}

	@Test
	public void reachingTheFooterDuringARefreshStillLoadsMoreAfterIt() throws Exception {
		MainActivity main = openMainScreen();
		XListView list = (XListView) main.findViewById(R.id.reader_list);
		TextView hint = (TextView) list.findViewById(R.id.xlistview_header_hint_textview);
		// The header hint's idle text is kept so that the end of the refresh can be seen when the
		// text comes back.
		String idle = hint.getText().toString();
		// getCount includes the footer, so count - 2 is the last article; with 12 entries, index
		// 10 is the last article and index 11 is the footer.
		list.setSelection(list.getCount() - 2);
		// Idling lets the list lay out at the new selection before the scroll event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.fakePullRefresh();
		// the user's scroll ends at the footer, under the last article, while the refresh runs, and again once it is over
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The hint goes back to its idle text once the refresh is over.
		waitUntil(() -> hint.getText().toString().equals(idle));
		list.setSelection(list.getCount() - 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitUntil(() -> ArticlePageTest.row(main, "城市马拉松下月开跑") != null);
	}

	@Test
	public void articlesArePreloadedOnWifi() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		openMainScreen();
		FileHelper files = inject(FileHelper.class);
		String folder = RuntimeEnvironment.getApplication().getString(R.string.path_article_filename);
		// This is the path of article i3's file in the article folder, where a preloaded article
		// is written.
		String path = FileHelper.filePath(folder, "i3");
		// Preloading runs in the background, so the test polls until the file exists and holds the
		// article's text.
		waitUntil(() -> files.exists(path) && files.readAsString(path, false).contains("央行公布了上月的金融数据"));
	}

	@Test
	public void siteFeedAndFriendsFeed() throws Exception {
		MainActivity main = openMainScreen();
		// Choosing the UPDATE channel shows the site feed.
		main.getFragment(ChannelListFragment.class).clickOnItem(ChannelItem.UPDATE);
		waitUntil(() -> screenText(main).contains("小博") && screenText(main).contains("站内动态"));

		login("bob@example.com", "secret");
		main.clickOnUpdateType(null);
		// The second popup entry switches to the friends feed, which needs the login above.
		pickFromPopup(1);
		waitUntil(() -> screenText(main).contains("好友动态") && screenText(main).contains("爱丽丝") && !screenText(main).contains("无觅客服"));
	}

	@Test
	public void aLikeInTheFriendsFeedKeepsToItsOwnFeed() throws Exception {
		callServerAs("bob@example.com", "secret", "user/prompt/done", "prompt", "FIRST_COMMENT_LIKE");
		login("bob@example.com", "secret");
		MainActivity main = openMainScreen();
		main.getFragment(ChannelListFragment.class).clickOnItem(ChannelItem.UPDATE);
		waitUntil(() -> screenText(main).contains("站内动态") && screenText(main).contains("无觅客服"));
		main.clickOnComment(othersComment(main));
		// Opening and cancelling a comment's menu on the site feed leaves that feed as it was
		// before the friends feed is visited.
		chooseMenuItem(R.string.menu_item_name_cancel);
		main.clickOnUpdateType(null);
		pickFromPopup(1);
		waitUntil(() -> screenText(main).contains("好友动态") && !screenText(main).contains("无觅客服"));
		main.clickOnComment(othersComment(main));
		// This likes someone else's comment in the friends feed.
		chooseMenuItem(R.string.menu_item_name_like_comment);
		waitUntil(() -> main.getString(R.string.toast_like_comment_successed).equals(toast()));
		// The like's background work has to finish before switching back, or the check below could
		// run before its effects.
		awaitBackgroundTasks();
		main.clickOnUpdateType(null);
		pickFromPopup(0);
		// The site feed must still show its own content after the like in the other feed.
		waitUntil(() -> screenText(main).contains("站内动态") && screenText(main).contains("无觅客服"));
	}

	/** A comment of someone else's that the feed shows, which is clicked to open its menu. */
	private static View othersComment(MainActivity main) {
		// The whole window is searched for a visible view tagged with a comment written by a user
		// other than the logged-in test account.
		return find(main.getWindow().getDecorView(), v -> v.isShown() && v.getTag() instanceof MobileCommentDetail
				&& !"bob".equals(((MobileCommentDetail) v.getTag()).getComment().getUser().getName()));
	}

	@Test
	public void invalidSessionOnTheFriendsFeedSendsTheUserToLogin() throws Exception {
		MainActivity main = openMainScreen();
		login("bob@example.com", "secret");
		main.getFragment(ChannelListFragment.class).clickOnItem(ChannelItem.UPDATE);
		waitUntil(() -> screenText(main).contains("站内动态"));
		// A uid that the server does not know makes the session invalid for the next feed request.
		inject(com.qualeto.android.model.helper.HttpHelper.class).setCookie("uid=\"gone\"");
		// Clearing queued intents lets the wait below see only the login screen's intent.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		main.clickOnUpdateType(null);
		pickFromPopup(1);
		assertEquals(com.qualeto.android.controller.activity.LoginActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
	}

	/** The first link of the page the replacement serves at that URL. */
	static String firstLink(String url) throws Exception {
		// The page is fetched over HTTP from the test server, just as the WebView would load it.
		String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		// Only double-quoted href values match, and group 1 holds the URL without its quotes.
		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(link.find());
		return link.group(1);
	}

	@Test
	public void taobaoDealsTabLoadsTheDealsAndOpensOne() throws Exception {
		MainActivity main = openMainScreen();
		String dealsTitle = RuntimeEnvironment.getApplication().getString(R.string.taobao_ad_page_title);
		waitUntil(() -> screenText(main).contains(dealsTitle));
		main.findViewById(R.id.taobao_ad_title_layout).performClick();
		// This finds a WebView anywhere in the main window.
		WebView deals = find(main.getWindow().getDecorView(), WebView.class);
		assertEquals(server.getUrl() + "app/mobile/auto_app/ad/taobao", shadowOf(deals).getLastLoadedUrl());
		// The deals page is loaded with the app's id in a request header.
		assertTrue(shadowOf(deals).getLastAdditionalHttpHeaders().containsKey("X-Auto-App-Id"));
		String deal = firstLink(shadowOf(deals).getLastLoadedUrl());
		// This feeds the deal link to the page's WebViewClient as a tap would.
		shadowOf(deals).getWebViewClient().shouldOverrideUrlLoading(deals, deal);
		Intent page = nextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// The deal opens in the in-app web page with its URL unchanged.
		assertEquals(deal, page.getStringExtra("url"));
	}

	@Test
	public void recommendedAppsLoadAndADownloadOpensInTheBrowser() throws Exception {
		MainActivity main = openMainScreen();
		// The prompt view is only added once recommendations have loaded.
		waitUntil(() -> main.findViewById(R.id.recommendation_prompt) != null);
		main.clickOnRecommendationPrompt(null);
		// The id value that follows is not known to the test, so the URL is matched by this
		// prefix.
		String url = server.getUrl() + "app/mobile/promoting/apps/page?type=android&id=";
		waitUntil(() -> LoadedUrls.find(url) != null);
		WebView apps = (WebView) main.getFragment(RecommendationFragment.class).getView().findViewById(R.id.web_view);
		String app = firstLink(LoadedUrls.find(url));
		// A download link from the app list is handed to the WebViewClient as a tap would.
		shadowOf(apps).getWebViewClient().shouldOverrideUrlLoading(apps, app);
		Intent browser = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(app, browser.getDataString());
	}

	@Test
	public void readMarksAreCappedPerChannel() throws Exception {
		MainActivity main = openMainScreen();
		// This is the live set that the main screen keeps for the channel, so the ids added below
		// are saved with it.
		LinkedHashSet<String> ids = main.getArticleReadIds().get("首页");
		for (int i = 0; i < 300; i++) {
			ids.add("x" + i);
		}
		// Destroying the screen makes it write its read marks to their file.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
		String file = RuntimeEnvironment.getApplication().getString(R.string.path_article_read_ids_filename);
		FileHelper files = inject(FileHelper.class);
		// The file is written in the background, so the test polls until the channel's entry is in
		// it.
		waitUntil(() -> files.read(file, new TypeReference<Map<String, LinkedHashSet<String>>>() {
		}).containsKey("首页"));
		LinkedHashSet<String> saved = files.read(file, new TypeReference<Map<String, LinkedHashSet<String>>>() {
		}).get("首页");
		assertEquals(250, saved.size());
		// Only the newest 250 marks are kept in insertion order: of x0 to x299, x50 to x299
		// remain, so x49 is dropped and x299 is kept.
		assertTrue(saved.contains("x299") && !saved.contains("x49"));
	}

	@Test
	public void channelListIsTakenFromItsFileForTwelveHours() throws Exception {
		openMainScreen();
		FileHelper files = inject(FileHelper.class);
		// This is the cached list file of the "首页" channel.
		String path = FileHelper.filePath(LoadReaderItemsTask.READER_MODULE_FOLDERNAME, "首页");
		String json = files.readAsString(path, false);
		// Changing a title in the cached file shows whether the next screen reads the file or the
		// server.
		files.write(json.replace("开源浏览器发布新版本", "缓存里的标题"), path, false);
		MainActivity again = openMainScreen();
		// Within twelve hours the list comes from the file, so the changed title shows.
		assertTrue(ArticlePageTest.row(again, "缓存里的标题") != null);

		// Setting the file's time back 13 hours, past the 12-hour limit, makes the next screen
		// load the list from the server.
		assertTrue(files.getCacheFile(path, false).setLastModified(System.currentTimeMillis() - 13 * 3600 * 1000L));
		MainActivity later = openMainScreen();
		waitUntil(() -> ArticlePageTest.row(later, "开源浏览器发布新版本") != null);
	}
}
