/*
 * Tests session handling against the test backend. It covers an anonymous authentication that must
 * leave a uid cookie which updateAuthentication brings back after the cookie is cleared, an
 * offline first start whose progress dialog must be closed, and a stale cookie that must lead to
 * LoginActivity. It also covers a logged-in user whose account name is read back after the main
 * screen opens. Each test builds a plain or app activity with Robolectric and takes its services
 * from inject.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import roboguice.activity.RoboActivity;

import android.app.Activity;
import android.content.Intent;

import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.GetUserInfoTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;

public class SessionTest extends AppTestCase {

	@Test
	public void anonymousDeviceSessionComesFromFirst() throws Exception {
		Activity activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
		// A one-element array, because the anonymous callback may capture only effectively final
		// locals but still has to flag success.
		final boolean[] done = new boolean[1];
		inject(AuthenticateTask.class).execute(activity, new AuthenticateTask.LoadCallback() {
			@Override
			protected void onSuccess() {
				done[0] = true;
			}

			// onException leaves done[0] false, so a failed authentication never satisfies the
			// wait below.
			@Override
			protected void onException() {
			}
		});
		waitUntil(() -> done[0]);
		UserService userService = inject(UserService.class);
		assertTrue(userService.checkAuthentication());
		HttpHelper httpHelper = inject(HttpHelper.class);
		// The cookie that the anonymous authentication produced is kept so that it can be compared
		// after it has been cleared and restored.
		String cookie = httpHelper.getCookie();
		assertTrue(cookie.startsWith("uid="));
		// Clearing the cookie and then calling updateAuthentication must yield the same uid cookie
		// again, compared by value on the next lines.
		httpHelper.setCookie(null);
		assertTrue(userService.updateAuthentication());
		assertEquals(cookie, httpHelper.getCookie());
	}

	@Test
	public void anOfflineFirstStartClosesItsProgressDialog() throws Exception {
		network(-1);
		// The start intent carries skipCover=true, the same extra that LoginTest finds on the
		// intent started after an e-mail login. The test then waits for the activity to finish and
		// checks that the latest dialog is no longer showing.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("skipCover", true)).setup().get();
		waitUntil(() -> main.isFinishing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void clearedSessionCookieSendsTheUserToLogin() throws Exception {
		// A uid cookie holding the value stale is set before any activity is built, so
		// GetUserInfoTask runs with it.
		inject(HttpHelper.class).setCookie("uid=\"stale\"");
		Activity activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
		new GetUserInfoTask(activity, true).execute();
		// The wait ends once UserService reports the user info as invalid, and only then is the
		// next started activity checked.
		waitUntil(() -> inject(UserService.class).isUserInfoInvalid());
		assertEquals(LoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aLoggedInUserOpensTheAppPastTheCover() throws Exception {
		login("alice@example.com", "secret");
		openMainScreen();
		// The name read back is the account name alice, not the e-mail used to log in.
		assertEquals("alice", inject(UserService.class).getLoginUserInfo().getUser().getName());
	}
}
