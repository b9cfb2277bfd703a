/*
 * Drives the account-setting screens end to end against the test server. In most tests a fresh
 * account is first registered and logged in, and the test then clicks through Weibo binding, sync
 * options, avatar changes from the camera or a gallery, profile and screen-name edits, logout and
 * sharing. Results that Android would deliver between activities are handed back by hand through
 * receiveResult or callOnActivityResult. Outcomes are checked both on screen and on the server,
 * through user/detail or server.getState(). Names and e-mails come from LoginTest.unique, so that
 * accounts from different tests in one run do not share a key.
 */
package com.qualeto.android.account;

import static com.qualeto.android.account.LoginTest.followSignIn;
import static com.qualeto.android.account.LoginTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.util.HashMap;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.AccountSettingActivity;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.ProfileSettingActivity;
import com.qualeto.android.controller.activity.ScreenNameSettingActivity;
import com.qualeto.android.controller.activity.SettingsActivity;
import com.qualeto.android.controller.activity.ShareActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.activity.WeiboBindingActivity;
import com.qualeto.android.controller.activity.WeiboConnectActivity;
import com.qualeto.android.controller.activity.WeiboOAuthActivity;
import com.qualeto.android.controller.activity.WeiboSettingActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

/** J6-J11, K6, I2: account settings, binding Weibo accounts, logging out. */
public class AccountSettingTest extends AppTestCase {

	/** Registers a new account on the server and logs in with it from the login screen; returns its e-mail. */
	private static String loginAsNewUser(String screenName) throws Exception {
		// unique gives each call its own e-mail, so registering does not meet an address that is
		// already taken.
		String email = unique("acc") + "@example.com";
		// The account is created directly through the server's reg call, with null for the first
		// two arguments, and is then logged in through the login screen.
		callServerAs(null, null, "reg", "screenName", screenName, "email", email, "password", "secret1");
		login(email, "secret1");
		// The test waits for the login's progress dialog to close, then takes and discards the
		// activity the login started, before the caller starts its own screens.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		nextStartedActivity();
		return email;
	}

	/**
	 * Reads the logged-in user's record from the server's user/detail answer. Callers compare its
	 * imageName, description and screenName against what the screens did.
	 */
	private static JsonNode userDetail() throws Exception {
		return inject(HttpHelper.class).get("user/detail", new HashMap<String, Object>()).get("loginUser");
	}

	/** Signs in on the OAuth page the activity opened and hands its result back to the caller, as Android would. */
	private static void bindThroughWebSignIn(Activity caller, String weiboUser) throws Exception {
		// The intent the caller started is reused as the request passed to receiveResult.
		// Robolectric matches it to the caller's startActivityForResult to find the request code.
		Intent intent = waitForStartedActivity();
		WeiboOAuthActivity oauth = Robolectric.buildActivity(WeiboOAuthActivity.class, intent).setup().get();
		followSignIn(oauth, weiboUser);
		// The result code is read only after the OAuth activity is finishing, so that it holds
		// what the sign-in set.
		waitUntil(() -> oauth.isFinishing());
		// The data is null, so only the result code travels back to the caller.
		shadowOf(caller).receiveResult(intent, shadowOf(oauth).getResultCode(), null);
	}

	@Test
	public void bindingScreenShowsWhichAccountsAreBoundAndOpensTheSyncOptions() throws Exception {
		// The account is created by a Sina Weibo login from the login screen, so SINA is already
		// bound when the binding screen opens.
		Robolectric.buildActivity(LoginActivity.class).setup().get().clickOnSinaLoginBtn(null);
		String weiboName = unique("bound");
		followSignIn(Robolectric.buildActivity(WeiboConnectActivity.class,
				waitForStartedActivity()).setup().get(), weiboName);
		waitUntil(() -> inject(UserService.class).isLoggedIn());
		// Discards the screen that the login started.
		nextStartedActivity();
		WeiboBindingActivity binding = Robolectric.buildActivity(WeiboBindingActivity.class).setup().get();
		Button sina = (Button) binding.findViewById(R.id.sina_weibo);
		// the screen's load is over once its progress dialog is gone (a click before that is lost: the load's end clears the task's context)
		waitUntil(() -> sina.getText().toString().equals("微博同步设置") && !ShadowDialog.getLatestDialog().isShowing());
		// Only Sina was bound, so the QQ button keeps the 未绑定 label.
		assertEquals("未绑定", ((Button) binding.findViewById(R.id.qq_weibo)).getText().toString());
		// For an account with Sina already bound, the click opens WeiboSettingActivity with
		// app=SINA rather than a sign-in page.
		binding.clickForSinaAuth(sina);
		Intent settings = waitForStartedActivity();
		assertEquals(WeiboSettingActivity.class.getName(), settings.getComponent().getClassName());
		assertEquals(MobileSocialConnectApp.SINA, settings.getSerializableExtra("app"));
	}

	@Test
	public void bindingSinaWeiboFromTheBindingScreen() throws Exception {
		// The screen name passed to unique is made of Chinese characters.
		String name = unique("绑定");
		loginAsNewUser(name);
		WeiboBindingActivity binding = Robolectric.buildActivity(WeiboBindingActivity.class).setup().get();
		Button sina = (Button) binding.findViewById(R.id.sina_weibo);
		// A new account starts with Sina unbound. The click waits for the load's dialog to close,
		// for the reason given in the first test.
		waitUntil(() -> sina.getText().toString().equals("未绑定") && !ShadowDialog.getLatestDialog().isShowing());
		binding.clickForSinaAuth(sina);
		String weiboName = unique("wb");
		bindThroughWebSignIn(binding, weiboName);
		// After the OAuth result is handed back, the Sina button switches to the sync-settings
		// label.
		waitUntil(() -> sina.getText().toString().equals("微博同步设置"));
		String account = inject(UserService.class).getLoginUserInfo().getUser().getName();
		// The server's record for the logged-in account must list the Weibo user under
		// appUserNames.SINA.
		assertEquals(weiboName, server.getState().getUser(account).get("detail").get("appUserNames").get("SINA").asText());
	}

	@Test
	public void weiboSyncOptionsAreSaved() throws Exception {
		loginAsNewUser(unique("同步"));
		// The settings screen is started directly with app=QQ, not from the binding screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WeiboSettingActivity.class).putExtra("app",
				MobileSocialConnectApp.QQ);
		WeiboSettingActivity settings = Robolectric.buildActivity(WeiboSettingActivity.class, intent).setup().get();
		// The box is unchecked only after it shows checked, which marks the end of the screen's
		// load of the current settings.
		waitUntil(() -> ((SettingCheckBox) settings.findViewById(R.id.comment)).isChecked());
		((SettingCheckBox) settings.findViewById(R.id.comment)).setChecked(false);
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("app", "QQ");
		// Unchecking saves without any button. The server's QQ settings must then report
		// syncComment as false while syncCommentLike stays true, showing that only the one option
		// changed.
		waitUntil(() -> !inject(HttpHelper.class).get("tool/apps", params).get("settings").get("syncComment").asBoolean());
		assertTrue(inject(HttpHelper.class).get("tool/apps", params).get("settings").get("syncCommentLike").asBoolean());
	}

	@Test
	public void changingTheAvatarFromACameraPicture() throws Exception {
		loginAsNewUser(unique("头像"));
		// This is the avatar name before any change, and later waits compare the server's value
		// against it.
		String before = userDetail().get("imageName").asText();
		// with no camera app the menu keeps only its gallery row
		Robolectric.buildActivity(AccountSettingActivity.class).setup().get().changeAvatar(null);
		// The menu that changeAvatar opens is the latest dialog, and its list must hold the single
		// gallery row 从相册选择.
		ListView galleryOnly = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.menu_list);
		assertEquals(1, galleryOnly.getAdapter().getCount());
		assertEquals("从相册选择", galleryOnly.getAdapter().getItem(0));
		// After an ACTION_IMAGE_CAPTURE handler is installed, a new AccountSettingActivity is
		// built, so that its menu also offers the 拍照 row.
		installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera", "Camera");
		AccountSettingActivity account = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
		account.changeAvatar(null);
		chooseMenuItem("拍照");
		Intent capture = nextStartedActivity();
		// The camera's part is done here: a 200x160 PNG is written, through the activity's content
		// resolver, to the EXTRA_OUTPUT URI that the capture intent carries.
		try (OutputStream out = account.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result is RESULT_OK with null data, because the picture has already been written to
		// the EXTRA_OUTPUT location.
		shadowOf(account).receiveResult(capture, Activity.RESULT_OK, null);
		// Once the server's imageName differs from the earlier one, background tasks are drained,
		// and the bitmap in the avatar view must not be recycled.
		waitUntil(() -> !userDetail().get("imageName").asText().equals(before));
		awaitBackgroundTasks();
		assertFalse(((BitmapDrawable) ((ImageView) account.findViewById(R.id.avatar)).getDrawable()).getBitmap().isRecycled());
		// my page, opened again, shows the uploaded 120x120 picture from the server
		openMainScreen().clickOnMine(null);
		UserActivity mine = Robolectric.buildActivity(UserActivity.class, nextStartedActivity()).setup().get();
		String after = userDetail().get("imageName").asText();
		waitUntil(() -> showsAvatar((ImageView) mine.findViewById(R.id.avatar), after));
		// Only the width is checked: the 200-wide upload must come back 120 wide.
		assertEquals(120, ((BitmapDrawable) ((ImageView) mine.findViewById(R.id.avatar)).getDrawable()).getBitmap().getWidth());
	}

	/** A photo app's provider that keeps no file path (_data) for its pictures: a null one, or no such column at all. */
	public static class PhotosProvider extends MediaStoreProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { uri.getLastPathSegment() });
			cursor.addRow(new Object[] { null });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Reports image/jpeg for every URI the provider is asked about.
			return "image/jpeg";
		}
	}

	@Test
	public void aPictureWithoutAFilePathIsRefused() throws Exception {
		loginAsNewUser(unique("无路径"));
		// Registers the provider under com.example.photos, the authority of the URIs sent back
		// below.
		Robolectric.setupContentProvider(PhotosProvider.class, "com.example.photos");
		AccountSettingActivity account = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
		for (String column : new String[] { "_display_name", MediaStore.Images.Media.DATA }) {
			// Toasts are reset on each round, so each assertion sees only the toast from its own
			// pick.
			ShadowToast.reset();
			account.changeAvatar(null);
			chooseMenuItem("从相册选择");
			// The gallery pick is handed back with a content URI whose last segment chooses which
			// cursor shape the provider returns.
			shadowOf(account).receiveResult(nextStartedActivity(), Activity.RESULT_OK,
					new Intent().setData(Uri.parse("content://com.example.photos/" + column)));
			// Both shapes must end in the same avatar-failure toast.
			assertEquals("选择头像失败", toast());
		}
	}

	@Test
	public void avatarFromTheCameraAfterTheScreenWasRecreated() throws Exception {
		loginAsNewUser(unique("重建"));
		String before = userDetail().get("imageName").asText();
		installApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera", "Camera");
		// The ActivityController is kept because recreate is called on it after the camera has
		// been started.
		ActivityController<AccountSettingActivity> controller = Robolectric.buildActivity(AccountSettingActivity.class).setup();
		controller.get().changeAvatar(null);
		chooseMenuItem("拍照");
		Intent capture = nextStartedActivity();
		// short of memory, Android destroys the screen behind the camera and recreates it on return
		controller.recreate();
		// The picture is written after recreation, through the new instance's content resolver.
		try (OutputStream out = controller.get().getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
			Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Calls onActivityResult directly, with the capture request code, on the recreated
		// instance, which is not the instance that started the capture.
		shadowOf(controller.get()).callOnActivityResult(R.id.request_code_image_capture_activity, Activity.RESULT_OK, null);
		// Success means the upload still reaches the server after the screen was recreated.
		waitUntil(() -> !userDetail().get("imageName").asText().equals(before));
	}

	@Test
	public void editingMyProfileText() throws Exception {
		loginAsNewUser(unique("简介"));
		AccountSettingActivity account = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
		account.changeUserProfile(null);
		Intent intent = nextStartedActivity();
		ProfileSettingActivity profile = Robolectric.buildActivity(ProfileSettingActivity.class, intent).setup().get();
		((EditText) profile.findViewById(R.id.edit_box)).setText("喜欢读体育新闻");
		profile.findViewById(R.id.right_text_btn).performClick();
		waitUntil(() -> profile.isFinishing());
		// The profile editor's result is handed back to the account screen. The screen must then
		// show the new text, and the server must store it as description.
		shadowOf(account).receiveResult(intent, shadowOf(profile).getResultCode(), null);
		assertTrue(screenText(account).contains("喜欢读体育新闻"));
		assertEquals("喜欢读体育新闻", userDetail().get("description").asText());
	}

	@Test
	public void changingMyAutomaticScreenName() throws Exception {
		// The screen name is built from the _auto prefix. The session cookie is captured before
		// the rename so it can be compared afterwards.
		loginAsNewUser(unique("_auto"));
		String cookie = inject(HttpHelper.class).getCookie();
		AccountSettingActivity account = Robolectric.buildActivity(AccountSettingActivity.class).setup().get();
		account.findViewById(R.id.screen_name).performClick();
		Intent intent = nextStartedActivity();
		ScreenNameSettingActivity screenName = Robolectric.buildActivity(ScreenNameSettingActivity.class, intent).setup().get();
		String wanted = unique("新名字");
		((EditText) screenName.findViewById(R.id.edit_box)).setText(wanted);
		screenName.findViewById(R.id.right_text_btn).performClick();
		waitUntil(() -> screenName.isFinishing());
		shadowOf(account).receiveResult(intent, shadowOf(screenName).getResultCode(), null);
		assertTrue(screenText(account).contains(wanted));
		// The rename must leave a different session cookie from the one captured before it.
		assertNotEquals(cookie, inject(HttpHelper.class).getCookie());
		assertEquals(wanted, userDetail().get("screenName").asText());
	}

	@Test
	public void takenScreenNameIsRefused() throws Exception {
		loginAsNewUser(unique("_taken"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScreenNameSettingActivity.class);
		ScreenNameSettingActivity screenName = Robolectric.buildActivity(ScreenNameSettingActivity.class, intent).setup().get();
		((EditText) screenName.findViewById(R.id.edit_box)).setText("爱丽丝");
		screenName.findViewById(R.id.right_text_btn).performClick();
		waitUntil(() -> "该昵称已被使用".equals(toast()));
		// The screen must stay open when the name is refused.
		assertFalse(screenName.isFinishing());
	}

	@Test
	public void logoutThenLoginAgain() throws Exception {
		String email = loginAsNewUser(unique("退出"));
		PreferencesHelper prefs = inject(PreferencesHelper.class);
		// Two preferences are set before logout. The text size must survive the logout, while
		// discuss_enabled must be cleared; the wait after logout checks the cleared flag together
		// with the logged-out state.
		prefs.save(18f, R.id.article_text_size);
		prefs.save(true, R.id.discuss_enabled);
		assertTrue(prefs.get(Boolean.class, R.id.discuss_enabled, false));
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.logout(null);
		// Confirms the logout dialog with its ok button.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitUntil(() -> !inject(UserService.class).isLoggedIn() && !prefs.get(Boolean.class, R.id.discuss_enabled, false));
		assertEquals(18f, prefs.get(Float.class, R.id.article_text_size, 0f), 0f);
		Intent next = nextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		// The login screen is built from the intent that the logout started, and the same e-mail
		// and password log the user back in.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText("secret1");
		login.clickOnLoginBtn(null);
		waitUntil(() -> inject(UserService.class).isLoggedIn());
	}

	@Test
	public void authorizingWeiboFromTheShareScreen() throws Exception {
		loginAsNewUser(unique("分享"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.putExtra("appToShare", MobileSocialConnectApp.SINA).putExtra("itemId", "i1");
		// ShareActivity is opened for SINA on an account with nothing bound, so its right button
		// first reads 授权 and changes to 分享 once binding is done.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
		TextView button = (TextView) share.findViewById(R.id.right_text_btn);
		waitUntil(() -> "授权".contentEquals(button.getText()));
		button.performClick();
		// Binding uses the same OAuth hand-back as on the binding screen.
		bindThroughWebSignIn(share, unique("sh"));
		waitUntil(() -> "分享".contentEquals(button.getText()));
		String account = inject(UserService.class).getLoginUserInfo().getUser().getName();
		// This test checks only that SINA is present, not which Weibo name is stored.
		assertTrue(server.getState().getUser(account).get("detail").get("appUserNames").has("SINA"));
	}
}
