/*
 * Robolectric tests that open articles from the main list and check what the article screen sends
 * to its WebView, what the test server counts, which activities it starts and which preferences it
 * stores. The LoadedUrls shadow records every WebView URL, so the tests read page content and
 * javascript calls from that shared static list, and clearUrls empties it before each test. row
 * finds a list entry by title through the list's adapter, and openArticle clicks it and hands the
 * started intent to the base class. page reaches the ArticlePage inside the article screen's
 * container. Tests that switch the network type call networkSettles so that the app's cached
 * network state runs out before the next step.
 */
package com.qualeto.android.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.AboutActivity;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.ImageGalleryActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.WebViewActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.view.ArticlePage;

/** The article page: C1-C5, C7, C8, and the read marks and offline views it leaves behind (A5, A6). */
@Config(shadows = LoadedUrls.class)
public class ArticlePageTest extends AppTestCase {

	@Before
	public void clearUrls() {
		// The list is static and outlives each test, so without this, urls.get(0) and find would
		// see URLs loaded by earlier tests.
		LoadedUrls.urls.clear();
	}

	/** The row of the main list that shows the title (its clickable content layout), as the list's adapter makes it. */
	static View row(MainActivity main, String title) {
		// The reader list may carry header and footer views, so the loop below skips them.
		android.widget.ListView list = (android.widget.ListView) main.findViewById(R.id.reader_list);
		// getCount includes headers and footers, so only data rows are visited; with 1 header, 1
		// footer and a count of 10, i runs from 1 to 8.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			// Passing no view to reuse asks the adapter for a fresh row, so rows that are scrolled
			// off screen can be found too.
			View row = list.getAdapter().getView(i, null, list);
			if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
				return row.findViewById(R.id.content_layout);
			}
		}
		// No data row has that title; tests rely on this null to show that an article is not
		// listed yet.
		return null;
	}

	/** Waits until the network state the app caches for two seconds has run out. */
	public static void networkSettles() throws Exception {
		// This is a real sleep of the two-second cache time plus a 100 ms margin, not looper time.
		Thread.sleep(2100);
		// Advancing the main looper by three seconds lets work that the app posted with a delay
		// run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
	}

	/** Taps the article in the main list and opens it. */
	static ArticleActivity openArticle(MainActivity main, String title) throws Exception {
		// The click makes the app start the article screen, and the next line takes that intent.
		row(main, title).performClick();
		return openArticle(nextStartedActivity());
	}

	static ArticlePage page(Activity article) {
		// The ArticlePage is expected as the container's first child; the cast fails if any other
		// view is there first.
		return (ArticlePage) ((ViewGroup) article.findViewById(R.id.container)).getChildAt(0);
	}

	@Test
	public void tappingAnArticleShowsItsContentCountsTheViewAndMarksItRead() throws Exception {
		MainActivity main = openMainScreen();
		// The count is read before the article opens so that the check below can wait for exactly
		// one more view.
		int views = server.getState().getViewCount("i2");
		ArticleActivity article = openArticle(main, "开源浏览器发布新版本");
		// The first URL loaded is the page template asset; the content itself arrives afterwards
		// through a javascript:setContent call.
		assertEquals("file:///android_asset/article.html", LoadedUrls.urls.get(0));
		assertTrue(LoadedUrls.find("javascript:setContent(").contains("开源浏览器今天发布了新版本"));
		assertTrue(page(article).isContentLoaded());
		// The view is reported in the background, so the test polls instead of asserting at once.
		waitUntil(() -> server.getState().getViewCount("i2") == views + 1);

		article.back(null);
		// Robolectric does not deliver the article's result to the main screen by itself, so the
		// test passes the result intent on by hand, and main then records i2 as read under its
		// channel.
		shadowOf(main).receiveResult(article.getIntent(), Activity.RESULT_OK, shadowOf(article).getResultIntent());
		assertTrue(main.getArticleReadIds().get("首页").contains("i2"));
	}

	@Test
	public void countsLoadedBeforeTheArticleScreenOpensShowOnIt() throws Exception {
		MainActivity main = openMainScreen();
		// a comment written since the list loaded: only the article's own counts have it
		callServerAs("bob@example.com", "secret", "comment/add", "id", "i1", "c", "又一条评论" + System.nanoTime());
		row(main, "新款手机发布，续航提升三成").performClick();
		// the content and then the counts load before the article's screen opens
		awaitBackgroundTasks();
		awaitBackgroundTasks();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ArticleActivity article = openArticle(nextStartedActivity());
		// The expectation is derived from the server's comments for i1 at this point, which
		// already include the one added above, so the shown count must come from the counts loaded
		// after the click.
		assertEquals(String.valueOf(server.getState().getCommentContents("i1").size() + 1),
				((TextView) article.findViewById(R.id.comment)).getText().toString());
	}

	@Test
	public void viewsReadOfflineAreUploadedWhenTheNetworkComesBack() throws Exception {
		MainActivity main = openMainScreen();
		int views = server.getState().getViewCount("i1");
		network(-1);
		// Letting the cached state run out makes the article open while the app sees no network.
		networkSettles();
		// This drops intents queued while the main screen opened, so nextStartedActivity returns
		// the one from this click.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		row(main, "新款手机发布，续航提升三成").performClick();
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, nextStartedActivity()).setup().get();
		article.back(null);
		// An unchanged count shows that the view was kept back while offline.
		assertEquals(views, server.getState().getViewCount("i1"));

		network(ConnectivityManager.TYPE_MOBILE);
		networkSettles();
		Intent connected = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		// The broadcast carries a connected mobile NetworkInfo, as the platform's connectivity
		// broadcast would.
		connected.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// Android hands a receiver registered by the main screen the main screen as its context
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			// Only receivers whose filter has the connectivity action get the broadcast.
			if (receiver.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
				receiver.getBroadcastReceiver().onReceive(main, connected);
			}
		}
		// Polling for exactly one more view shows that the kept view was uploaded once.
		waitUntil(() -> server.getState().getViewCount("i1") == views + 1);
	}

	@Test
	public void imagesLoadByThemselvesOnWifiAndOnTapOnMobile() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		ArticleActivity article = openArticle(openMainScreen(), "开源浏览器发布新版本");
		// On wifi the page is told to load images by itself.
		assertTrue(LoadedUrls.find("javascript:setContent(").contains("\"isAutoLoadImages\":true"));
		// The app then pushes a new source for image p21; the '\\/' is a slash as JSON escapes it,
		// so the new source starts with a slash.
		waitUntil(() -> LoadedUrls.find("javascript:replaceImageSrc('p21', '\\/") != null);

		network(ConnectivityManager.TYPE_MOBILE);
		networkSettles();
		// Clearing the list lets the checks below see only the second article's calls.
		LoadedUrls.urls.clear();
		article = openArticle(openMainScreen(), "央行公布上月金融数据");
		assertTrue(LoadedUrls.find("javascript:setContent(").contains("\"isAutoLoadImages\":false"));
		// A second settle gives any image load that might start by itself time to run before the
		// test asserts that none did.
		networkSettles();
		assertNull(LoadedUrls.find("javascript:replaceImageSrc("));
		// This stands in for the page's script asking the app to load image p31.
		pageCalls(article, "loadImage", "{\"imageId\":\"p31\"}");
		waitUntil(() -> LoadedUrls.find("javascript:replaceImageSrc('p31', '\\/") != null);
	}

	@Test
	public void tappingAnImageOpensTheGalleryAtThatImage() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		ArticleActivity article = openArticle(openMainScreen(), "新款手机发布，续航提升三成");
		// Clearing queued intents makes waitForStartedActivity return the gallery intent.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		pageCalls(article, "showImageInGallery", "{\"imageId\":\"p12\"}");
		Intent intent = waitForStartedActivity();
		List<String> urls = intent.getStringArrayListExtra("imgUrls");
		// The gallery gets both images of the article, with the tapped p12 at position 1.
		assertEquals(2, urls.size());
		assertTrue(urls.get(1).contains("/p12"));
		ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
		// The index label is one-based, so position 1 of 2 reads "2/2".
		assertEquals("2/2", ((TextView) gallery.findViewById(R.id.index)).getText().toString());
		File cached = FileHelper.getImageCacheFile(gallery, urls.get(1));
		// the image loader creates the cache file before it writes the picture into it
		waitUntil(() -> cached.length() > 0);
		// External storage must be mounted for the gallery to save into the output media
		// directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the media store refuses the first record: the save fails, and the next tap saves the picture and records it
		List<String> records = new ArrayList<String>();
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider() {
			@Override
			public Uri insert(Uri uri, ContentValues values) {
				records.add(values.getAsString("_data"));
				// The first insert returns null, which the app takes as a failed save; later
				// inserts go to the normal provider.
				return records.size() == 1 ? null : super.insert(uri, values);
			}
		});
		gallery.download(null);
		waitUntil(() -> gallery.getString(R.string.toast_img_save_fail).equals(toast()));
		gallery.download(null);
		String saved = gallery.getString(R.string.toast_img_save_success, FileHelper.getOutputMediaDirectory().getAbsolutePath());
		waitUntil(() -> saved.equals(toast()));
		// Two records are expected: the refused one and the successful one.
		assertEquals(2, records.size());
		// The saved picture takes the cache file's name plus ".jpg".
		assertTrue(new File(FileHelper.getOutputMediaDirectory(), cached.getName() + ".jpg").exists());
		gallery.share(null);
		assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.qualeto.android.view.ShareMenu);
	}

	@Test
	public void linksOpenArticlesTheInAppPageOrTheBrowser() throws Exception {
		ArticleActivity article = openArticle(openMainScreen(), "新款手机发布，续航提升三成");
		// A link to the server's own item URL opens another article screen.
		pageCalls(article, "clickOnInternalLink", "{\"url\":\"" + server.getUrl() + "item/i2\"}");
		Intent next = waitForStartedActivity();
		assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
		// A link to any other host opens the in-app web page instead.
		pageCalls(article, "clickOnInternalLink", "{\"url\":\"http://elsewhere.example/news\"}");
		Intent page = waitForStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		// the source and the related articles come with the article info
		String infoCall = LoadedUrls.find("javascript:setArticleInfo(");
		// The JSON argument lies between the first '(' and the final character; for
		// "javascript:setArticleInfo({...})" this leaves "{...}".
		JSONObject info = new JSONObject(infoCall.substring(infoCall.indexOf('(') + 1, infoCall.length() - 1));
		pageCalls(article, "clickOnSourceLink", "{\"url\":\"" + info.getString("url") + "\"}");
		Intent source = nextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), source.getComponent().getClassName());
		// The source link opens the server's page for i1 in the in-app web page.
		assertEquals(server.getUrl() + "item/i1", source.getStringExtra("url"));
		pageCalls(article, "clickOnRelatedItem", "{\"id\":\"" + info.getJSONArray("relatedItems").getJSONObject(0).getString("id") + "\"}");
		// The related item's id reaches the new article screen inside its ArticleInfo extra.
		assertEquals("i2", nextStartedActivity().<ArticleInfo>getParcelableExtra("articleInfo").getItemId());

		// C8: the in-app page loads the link; the browser button hands it to the browser
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		// The in-app page's most recent load is the link it was started with.
		assertEquals("http://elsewhere.example/news", LoadedUrls.urls.get(LoadedUrls.urls.size() - 1));
		web.clickOnBroswer(null);
		Intent browser = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://elsewhere.example/news", browser.getDataString());
	}

	@Test
	public void nightModeAndFontSizeReachThePageAndAreKept() throws Exception {
		ArticleActivity article = openArticle(openMainScreen(), "开源浏览器发布新版本");
		article.more(article.findViewById(R.id.more));
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.night_mode)).setChecked(true);
		// Ticking night mode reaches the page at once, as the last loaded URL.
		assertEquals("javascript:updateSkins(true)", LoadedUrls.urls.get(LoadedUrls.urls.size() - 1));
		SeekBar seekBar = (SeekBar) dialog.findViewById(R.id.seek_text_size);
		// The listener is called directly as if the user moved the bar; a progress of 50 gives a
		// font size of 20.0 on the page.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 50, true);
		assertEquals("javascript:setFontSize(20.0)", LoadedUrls.urls.get(LoadedUrls.urls.size() - 1));
		dialog.dismiss();
		PreferencesHelper prefs = inject(PreferencesHelper.class);
		// The skin is stored under "current_skin", with DAY as the default when it is missing.
		assertEquals(SkinMode.NIGHT, prefs.get(SkinMode.class, "current_skin", SkinMode.DAY));
		// The font size is stored under the seek bar's resource id as its key.
		assertEquals(20f, prefs.get(Float.class, R.id.article_text_size, 0f), 0.01);
		// J12: the skin holds on the other screens
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// A freshly built screen takes its title colour from the stored skin.
		assertEquals(about.getResources().getColor(R.color.color_21), ((TextView) about.findViewById(R.id.title)).getCurrentTextColor());
	}
}
