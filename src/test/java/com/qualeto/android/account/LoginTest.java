/*
 * Covers the login paths against the test server. These are e-mail and password, registration with
 * its screen-name and e-mail checks, a legacy account upgraded through the registration screen,
 * and Sina and Tencent Weibo sign-in through WeiboConnectActivity. The Weibo flows are driven by
 * followSignIn: it takes the URL the WebView last loaded, builds the sign-in redirect from it with
 * weiboSignInRedirect, and passes that redirect to the WebViewClient's onPageStarted. followSignIn
 * and unique have package access, so AccountSettingTest reuses them.
 */
package com.qualeto.android.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.RegistrationActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.activity.WeiboConnectActivity;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;

/** K: logging in by e-mail or Weibo, registering, upgrading a legacy account. */
public class LoginTest extends AppTestCase {

	/** The browser follows the sign-in page to its redirect: the activity's WebViewClient sees it start. */
	static void followSignIn(Activity oauth, String weiboUser) throws Exception {
		// followSignIn must run after the activity's setup has loaded the sign-in URL into this
		// WebView, because getLastLoadedUrl supplies that URL.
		WebView webView = (WebView) oauth.findViewById(R.id.web_view);
		String location = weiboSignInRedirect(shadowOf(webView).getLastLoadedUrl(), weiboUser);
		// The redirect reaches the activity's WebViewClient through onPageStarted, with a null
		// favicon.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, location, null);
	}

	static String unique(String prefix) {
		// The value is nanoTime modulo 10^8 written in base 36, so it has at most six digits. For
		// example, a remainder of 23456789 becomes dyrdh.
		return prefix + Long.toString(System.nanoTime() % 100000000L, 36);
	}

	/**
	 * A shorthand for the injected UserService that the tests below query for login state.
	 */
	private static UserService userService() {
		return inject(UserService.class);
	}

	@Test
	public void loginWithEmailShowsTheUserOnTheMainScreen() throws Exception {
		login("alice@example.com", "secret");
		assertTrue(inject(HttpHelper.class).getCookie().startsWith("uid="));
		Intent next = nextStartedActivity();
		// The intent that the login started must carry skipCover=true before MainActivity is built
		// from it.
		assertTrue(next.getBooleanExtra("skipCover", false));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		main.clickOnMine(null);
		UserActivity user = Robolectric.buildActivity(UserActivity.class, nextStartedActivity()).setup().get();
		// 爱丽丝 is the screen name that the server holds for alice, shown on her user page.
		waitUntil(() -> screenText(user).contains("爱丽丝"));
	}

	@Test
	public void registerChecksTheNameOnLeavingItAndLogsIn() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup().get().clickOnRegisterBtn(null);
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, nextStartedActivity()).setup().get();
		EditText screenName = (EditText) reg.findViewById(R.id.screen_name);
		screenName.setText("小博");
		screenName.requestFocus();
		// Moving focus from the screen-name field to the email field triggers the name check. The
		// name 小博 is already taken, so the check answers with a toast.
		reg.findViewById(R.id.email).requestFocus();
		waitUntil(() -> "该昵称已被使用".equals(toast()));
		String name = unique("reg");
		screenName.setText("读者" + name);
		((EditText) reg.findViewById(R.id.email)).setText(name + "@example.com");
		((EditText) reg.findViewById(R.id.password)).setText("secret1");
		reg.clickOnRegisterBtn(null);
		waitUntil(() -> userService().isLoggedIn());
		assertEquals("读者" + name, userService().getLoginUserInfo().getUser().getScreenName());
		assertEquals(name + "@example.com", server.getState().getUser(name).get("email").asText());
	}

	@Test
	public void legacyAccountIsUpgradedThroughRegistration() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText("carol@example.com");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.clickOnLoginBtn(null);
		// Logging in as carol does not log in; it starts RegistrationActivity instead, prefilled
		// with her e-mail.
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, waitForStartedActivity()).setup().get();
		assertEquals("carol@example.com", ((EditText) reg.findViewById(R.id.email)).getText().toString());
		assertFalse(userService().isLoggedIn());
		((EditText) reg.findViewById(R.id.screen_name)).setText("卡罗尔");
		((EditText) reg.findViewById(R.id.password)).setText("secret2");
		reg.clickOnRegisterBtn(null);
		waitUntil(() -> userService().isLoggedIn());
		assertEquals("卡罗尔", userService().getLoginUserInfo().getUser().getScreenName());
		// After registration, the server's record must no longer have the legacy flag set.
		assertFalse(server.getState().getUser("carol").get("user").get("legacy").asBoolean());
	}

	@Test
	public void loginWithSinaWeiboFallsBackToTheWebSignIn() throws Exception {
		String weiboName = unique("sina");
		Robolectric.buildActivity(LoginActivity.class).setup().get().clickOnSinaLoginBtn(null);
		Intent connect = waitForStartedActivity();
		assertEquals(WeiboConnectActivity.class.getName(), connect.getComponent().getClassName());
		followSignIn(Robolectric.buildActivity(WeiboConnectActivity.class, connect).setup().get(), weiboName);
		waitUntil(() -> userService().isLoggedIn());
		assertEquals(weiboName, userService().getLoginUserInfo().getUser().getScreenName());
		assertTrue(inject(HttpHelper.class).getCookie().startsWith("uid="));
		// The server stores an account created through Weibo under sina_ followed by the Weibo
		// name.
		assertEquals(weiboName, server.getState().getUser("sina_" + weiboName).get("detail").get("appUserNames").get("SINA").asText());
	}

	@Test
	public void loginWithTencentWeibo() throws Exception {
		String weiboName = unique("qq");
		Robolectric.buildActivity(LoginActivity.class).setup().get().clickOnQQLoginBtn(null);
		followSignIn(Robolectric.buildActivity(WeiboConnectActivity.class, waitForStartedActivity()).setup().get(), weiboName);
		waitUntil(() -> userService().isLoggedIn());
		assertEquals(weiboName, userService().getLoginUserInfo().getUser().getScreenName());
		// A Tencent login must end by starting MainActivity.
		assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void switchingAccountStopsARunningOfflineDownloadAfterConfirming() throws Exception {
		// A foreground OfflineDownloadService is reported through the shadowed ActivityManager, so
		// logging in with another account has to ask first.
		ActivityManager.RunningServiceInfo download = new ActivityManager.RunningServiceInfo();
		download.service = new ComponentName(RuntimeEnvironment.getApplication(), "com.qualeto.android.service.OfflineDownloadService");
		download.foreground = true;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(List.of(download));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText("bob@example.com");
		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.clickOnLoginBtn(null);
		// No service has been stopped before the dialog is confirmed.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Confirming stops the download service, and the login then proceeds.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName()
				.endsWith("OfflineDownloadService"));
		waitUntil(() -> userService().isLoggedIn());
	}

	@Test
	public void wrongPasswordOrEmptyFieldDoesNotLogIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText("alice@example.com");
		// With only the e-mail filled in, the empty password is refused at once by the toast about
		// six-character passwords, with no wait.
		login.clickOnLoginBtn(null);
		assertEquals("密码至少6位", toast());
		((EditText) login.findViewById(R.id.password)).setText("wrong-password");
		login.clickOnLoginBtn(null);
		// A wrong password goes to the server, and its failure toast arrives later, which is why
		// this step waits.
		waitUntil(() -> "登录失败".equals(toast()));
		assertFalse(userService().isLoggedIn());
	}

	@Test
	public void takenEmailIsRefusedAtRegistration() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup().get().clickOnRegisterBtn(null);
		RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, nextStartedActivity()).setup().get();
		((EditText) reg.findViewById(R.id.screen_name)).setText(unique("重名"));
		((EditText) reg.findViewById(R.id.email)).setText("bob@example.com");
		((EditText) reg.findViewById(R.id.password)).setText("secret1");
		reg.clickOnRegisterBtn(null);
		waitUntil(() -> "该邮箱已被注册".equals(toast()));
		assertFalse(userService().isLoggedIn());
	}

	@Test
	public void deniedOrCodelessRedirectClosesTheSignInWithoutLogin() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup().get().clickOnSinaLoginBtn(null);
		WeiboConnectActivity connect = Robolectric.buildActivity(WeiboConnectActivity.class, waitForStartedActivity()).setup().get();
		WebView webView = (WebView) connect.findViewById(R.id.web_view);
		// The user argument carries &deny=1, and the redirect built from it must lack any code=
		// parameter.
		String denied = weiboSignInRedirect(shadowOf(webView).getLastLoadedUrl(), "x&deny=1");
		assertFalse(denied.contains("code="));
		shadowOf(webView).getWebViewClient().onPageStarted(webView, denied, null);
		// The activity is already finishing when onPageStarted returns, and no login has taken
		// place.
		assertTrue(connect.isFinishing());
		assertFalse(userService().isLoggedIn());
	}
}
