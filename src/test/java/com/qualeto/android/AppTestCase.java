package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Predicate;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.CoverActivity;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.ChannelListAdapter;
import com.qualeto.android.controller.fragment.ChannelListFragment;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.UserService;

import roboguice.RoboGuice;
import roboguice.util.SafeAsyncTask;
import stubs.backend.BackendServer;

/** Boots the app under Robolectric against the backend replacement, started on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	/**
	 * Static, so that the static helpers below can reach the server of the running test class.
	 */
	protected static BackendServer server;

	/** Each test class starts from the seed: the tests of one class share the server's state. */
	@BeforeClass
	public static void startServer() throws Exception {
		// A server left over from the previous test class is stopped first, because test classes
		// share this field within one JVM.
		if (server != null) {
			server.stop();
		}
		server = BackendServer.start(0);
		// These are set before any test of the class runs, so every activity built afterwards sees
		// this server's address.
		System.setProperty("qualeto.server.url", server.getUrl());
		System.setProperty("qualeto.avatar.url", server.getUrl() + "profile_images/");
	}

	/** Each test starts as a fresh install: the app's storage folder and the local broadcast manager are kept in statics. */
	@Before
	public void freshInstall() throws Exception {
		// Only static fields whose type is File or the class's own type are cleared. Other statics
		// keep their values.
		for (Class<?> type : new Class<?>[] { FileHelper.class, LocalBroadcastManager.class }) {
			for (Field field : type.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && (field.getType() == File.class || field.getType() == type)) {
					// A static final field would make the set call below throw, even after
					// setAccessible.
					field.setAccessible(true);
					field.set(null, null);
				}
			}
		}
		// Registered again for each test, so the provider's file list starts empty.
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
	}

	/** The device's media store, as far as the app and the tests reach it: each record is a file, at its _data path. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Record n (ids start at 1) is files.get(n - 1). Entries are never removed, so an id keeps
		 * pointing at the same path for the whole test.
		 */
		private final List<String> files = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			String data = values.getAsString("_data");
			// A record without a _data path gets a made-up path in the cache folder, named by its
			// index. For example, the first record (id 1) gets media0.
			files.add(data != null ? data : new File(getContext().getCacheDir(), "media" + files.size()).getPath());
			// The id is the list size after the add: the first insert gets id 1, the second id 2.
			return ContentUris.withAppendedId(uri, files.size());
		}

		/** MediaStore.scanFile: a file handed to the camera gets its record. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			ContentValues values = new ContentValues();
			values.put("_data", arg);
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Files.getContentUri("external"), values));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// parseMode("w") includes create and truncate, so a camera can write to a record whose
			// file does not exist yet.
			return ParcelFileDescriptor.open(new File(path(uri)), ParcelFileDescriptor.parseMode(mode));
		}

		/** A gallery's pick is read by its _data path. */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Always one row with one DATA column, whatever projection the caller asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { path(uri) });
			return cursor;
		}

		private String path(Uri uri) {
			// An id that insert never handed out, such as 0 or one above the count, throws
			// IndexOutOfBoundsException.
			return files.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Each test ends once the app's background tasks have ended: a task hands its steps to the main looper, which the
	 * next test empties, and a task left waiting there would hold a thread of SafeAsyncTask's pool for good.
	 */
	@After
	public void endOnceTheTasksEnd() throws Exception {
		awaitBackgroundTasks();
	}

	/**
	 * Runs the main looper until the app's background tasks (SafeAsyncTask's pool) have ended, at most 30 s; it runs at
	 * least once, so that the tasks the screen has just posted start first.
	 */
	protected static void awaitBackgroundTasks() throws Exception {
		// Read by field name from the library, so the lookup breaks if that field is renamed.
		ThreadPoolExecutor pool = ReflectionHelpers.getStaticField(SafeAsyncTask.class, "DEFAULT_EXECUTOR");
		// When the 30 s limit is reached this returns without failing, unlike waitUntil.
		long end = System.currentTimeMillis() + 30000;
		do {
			// idleFor moves the paused main looper's clock ahead by 100 ms and runs whatever is
			// due. The sleep gives pool threads time to post their next step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		} while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end);
	}

	/**
	 * Whether the app's one LoadUserDetailInfoTask has ended its load. Its end clears its context, even when another
	 * screen's load has started meanwhile: a job that loads my info or a user page again waits for it.
	 */
	protected static boolean userDetailLoadEnded() {
		return ReflectionHelpers.getField(inject(LoadUserDetailInfoTask.class), "context") == null;
	}

	/** Whether the view shows the avatar that the backend replacement serves for the image name. */
	protected static boolean showsAvatar(ImageView view, String imageName) throws Exception {
		try (InputStream in = new URL(server.getUrl() + "profile_images/m" + imageName).openStream()) {
			return view.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(in));
		}
	}

	protected static <T> T inject(Class<T> type) {
		// Each call asks the injector of the current application, so a test always gets the
		// instances the app itself uses.
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
	}

	/** Runs the main looper while the app's background tasks answer, until the condition holds. */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The condition is checked before the deadline, so if it holds on the last pass the
			// test still passes.
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// The latest toast usually carries the error the app showed to the user.
				fail("timed out; latest toast: " + toast());
			}
			Thread.sleep(20);
		}
	}

	/** Logs in from the login screen as a user would; the seed's users all have the password secret but support. */
	protected static LoginActivity login(String email, String password) throws Exception {
		// setup() runs create, start and resume, so the screen's fields are ready before text is
		// typed in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.clickOnLoginBtn(null);
		// This checks that the logged-in user is this e-mail, not merely that someone is logged
		// in, because an earlier session could still be active.
		waitUntil(() -> inject(UserService.class).isLoggedIn()
				&& email.equals(inject(UserService.class).getLoginUserInfo().getEmail()));
		return login;
	}

	/**
	 * Opens the app from the launcher: the cover hands over to the main screen, which loads its first channel. After a
	 * login the main screen stays under the cover, which just closes.
	 */
	protected static MainActivity openMainScreen() throws Exception {
		ActivityController<MainActivity> launched = Robolectric.buildActivity(MainActivity.class).create();
		// The main screen may finish inside onCreate. In that case it is destroyed, and the one
		// started after the cover is built in its place.
		if (launched.get().isFinishing()) {
			launched.destroy();
		} else {
			launched.start().postCreate(null).resume().visible();
		}
		// Other activities the app started before the cover are skipped and dropped from the
		// queue.
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, nextStartedActivity(CoverActivity.class)).setup().get();
		waitUntil(() -> cover.isFinishing());
		MainActivity activity = launched.get().isDestroyed() ? Robolectric.buildActivity(MainActivity.class,
				nextStartedActivity()).setup().get() : launched.get();
		// This seeded headline of the first channel appears only once the channel's load has
		// ended.
		waitUntil(() -> screenText(activity).contains("新款手机发布，续航提升三成"));
		return activity;
	}

	protected static List<String> channelNames(MainActivity activity) {
		ChannelListAdapter adapter = activity.getFragment(ChannelListFragment.class).getChannelListAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ChannelItem channel = adapter.getItem(i);
			// A null item still gets an entry, so list positions stay equal to adapter positions.
			names.add(channel == null ? null : channel.getName());
		}
		return names;
	}

	/** The texts a user sees on the activity's screen. */
	protected static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		appendText(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	private static void appendText(View view, StringBuilder text) {
		// An invisible or gone view is skipped together with its whole subtree, so hidden text
		// never counts.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are skipped so they leave no blank lines.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				appendText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** The network the device is on: a ConnectivityManager type, or none when negative. */
	protected static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a negative type, the active network info is null, which is how Android reports no
		// network.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected static Intent nextStartedActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The intent of the next activity the app started that is of the type, skipping the others it started before. */
	protected static Intent nextStartedActivity(Class<? extends Activity> type) {
		Intent intent;
		while ((intent = nextStartedActivity()) != null) {
			try {
				// Intents without a component are skipped. Every intent the loop reads is removed
				// from the queue, including the ones it skips.
				if (intent.getComponent() != null && type.isAssignableFrom(Class.forName(intent.getComponent().getClassName()))) {
					return intent;
				}
			} catch (ClassNotFoundException anotherApp) {
				// an activity of another app
			}
		}
		// Reaching this point means the queue of started activities is empty.
		throw new AssertionError("not started: " + type.getSimpleName());
	}

	/** Follows the app into the next activity it started that is of the type, as Android would; returns once its loads have ended. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T openStartedActivity(Class<T> type) throws Exception {
		Intent intent = nextStartedActivity(type);
		// The class named in the intent is built, so it may be a subclass of the type asked for.
		T activity = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		awaitBackgroundTasks();
		return activity;
	}

	/** Waits for the app to start an activity and gives its intent. */
	protected static Intent waitForStartedActivity() throws Exception {
		// peek leaves the intent in the queue for the nextStartedActivity call below to take.
		waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return nextStartedActivity();
	}

	/** The text of the latest toast, plain or with the app's own text view; null before any. */
	protected static String toast() {
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		// A custom view that is not a TextView falls back to Robolectric's text of the latest
		// toast.
		return toast.getView() instanceof TextView ? ((TextView) toast.getView()).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	/** The first view of the tree, in layout order, that passes the test; null if none does. */
	protected static View find(View view, Predicate<View> test) {
		// Preorder search: a matching parent is returned before any of its matching children.
		if (test.test(view)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The first view of the tree of that class. */
	protected static <T extends View> T find(View view, Class<T> type) {
		// Class.cast(null) returns null, so no match gives null rather than an exception.
		return type.cast(find(view, type::isInstance));
	}

	/** Picks a row of the top bar's popup list now showing. */
	protected static void pickFromPopup(int position) {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.list);
		// getChildAt indexes the rows that are laid out right now, so it matches the adapter
		// position only while the list is scrolled to the top.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** Picks the item of the menu that popped up (its list menu_list): a string id in the comment menus, a text in the others. */
	protected static void chooseMenuItem(Object item) {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i).equals(item)) {
				// The row view is built from the adapter because the dialog's list may not have
				// laid out its rows yet. The idle call then runs the work the click posted.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("menu lacks " + item);
	}

	/**
	 * Opens the article as the app does (title as a list shows it; null when only its id is known), and the page loads
	 * as article.html does in a WebView: it reports its end, the article's loads run, then it reports its content set.
	 */
	protected static ArticleActivity openArticle(String itemId, String title) throws Exception {
		return openArticle(ArticleActivity.createDefaultIntent(RuntimeEnvironment.getApplication(), new ArticleInfo(itemId, title)));
	}

	/** Opens the article the intent names; see openArticle(String, String). */
	protected static ArticleActivity openArticle(Intent intent) throws Exception {
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
		WebView web = (WebView) article.findViewById(R.id.web_view);
		// The client is called directly, the same way the page would call it once loaded.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/article.html");
		// the counts shown can come from a load still on its way, which would write over a like made now
		awaitBackgroundTasks();
		// Run after the tasks have ended, so that the results they posted to the main looper are
		// delivered before the page reports its content set.
		shadowOf(Looper.getMainLooper()).idle();
		pageCalls(article, "setContentFinish", "{}");
		return article;
	}

	/** What article.html hands back: qualeto://hybrid?info={"action", "args"}. */
	protected static void pageCalls(Activity article, String action, String args) throws Exception {
		WebView web = (WebView) article.findViewById(R.id.web_view);
		// The JSON is put together without escaping: the action must contain no quotes, and args
		// must already be valid JSON text, such as "{}".
		String url = "qualeto://hybrid?info=" + URLEncoder.encode("{\"action\":\"" + action + "\",\"args\":" + args + "}", "UTF-8");
		// Fails unless the app's client claims the URL as its own.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
	}

	/**
	 * Calls the backend replacement through its HTTP interface as the user's other phone would: logs in with the e-mail
	 * (none when it is null), then posts the form; gives the answer.
	 */
	protected static JsonNode callServerAs(String email, String password, String path, String... params) throws Exception {
		String cookie = null;
		if (email != null) {
			// The Set-Cookie value is sent back as-is, attributes included. Only the first
			// Set-Cookie header is used.
			cookie = postForm("login", null, "email", email, "password", password).getHeaderField("Set-Cookie");
			assertNotNull("login of " + email, cookie);
		}
		HttpURLConnection conn = postForm(path, cookie, params);
		assertEquals(200, conn.getResponseCode());
		try (InputStream in = conn.getInputStream()) {
			return new ObjectMapper().readTree(in);
		}
	}

	private static HttpURLConnection postForm(String path, String cookie, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		// params must alternate name and value. An odd count throws
		// ArrayIndexOutOfBoundsException. Names are sent unencoded; values are URL-encoded.
		for (int i = 0; i < params.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(server.getUrl() + "app/mobile/" + path).openConnection();
		// Turning on output makes HttpURLConnection send a POST.
		conn.setDoOutput(true);
		if (cookie != null) {
			conn.setRequestProperty("Cookie", cookie);
		}
		conn.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
		// Sends the request and waits for the answer, so the caller can read the status and
		// headers right away.
		conn.getResponseCode();
		return conn;
	}

	/** The address the stand-in Weibo sign-in page redirects to once the given Weibo account signs in. */
	protected static String weiboSignInRedirect(String authUrl, String weiboUser) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(authUrl + "&user=" + weiboUser).openConnection();
		// The redirect is not followed, so that its Location header can be read. Location is null
		// if the page does not redirect.
		conn.setInstanceFollowRedirects(false);
		String location = conn.getHeaderField("Location");
		conn.disconnect();
		return location;
	}

	/** An app with an activity that handles the intent is installed. */
	protected static void installApp(Intent intent, String packageName, String activityName) {
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = packageName;
		app.activityInfo.name = activityName;
		// From now on, Robolectric's package manager resolves this intent to this app, so lookups
		// for a handler find it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
	}
}
