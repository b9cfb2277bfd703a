/*
 * Robolectric tests of feedback, the about screen and crash reporting through ACRA, each checked
 * against what the test server recorded. Feedback is found on the server by a unique text marker,
 * and reportWith finds a crash report by a piece of its stack trace. Tests put hashCode() in their
 * exception messages so that each report can be told apart from others. The development-stage test
 * rebuilds the injector and the report sender, then checks that the report file is consumed while
 * no report reaches the server.
 */
package com.qualeto.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Map;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.google.inject.Stage;
import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.config.ErrorSender;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.activity.AboutActivity;
import com.qualeto.android.controller.activity.FeedbackActivity;
import com.qualeto.android.controller.activity.SettingsActivity;
import com.qualeto.android.service.OfflineDownloadService;

import roboguice.RoboGuice;

public class FeedbackTest extends AppTestCase {

	@Test
	public void feedbackIsSentWithTheDeviceDetailsAndAccount() throws Exception {
		// A Google account on the device gives the feedback its email.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("reader@example.com", "com.google"));
		SettingsActivity settings = SettingsTest.openSettings();
		settings.sendFeedback(null);
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStartedActivity()).setup().get();
		((EditText) feedback.findViewById(R.id.edit_box)).setText("字体可以再大一点 #feedback-test");
		feedback.findViewById(R.id.right_text_btn).performClick();
		waitUntil(() -> feedback.isFinishing());
		assertEquals("谢谢你的反馈", toast());
		Map<String, String> sent = server.getState().getFeedbacks().stream()
				.filter(f -> f.get("description").startsWith("字体可以再大一点 #feedback-test")).findFirst().get();
		assertEquals("reader@example.com", sent.get("email"));
		assertTrue(sent.get("description").contains("【app_name】无觅阅读") && sent.get("description").contains("【qualeto_id】site-1"));
	}

	@Test
	public void anEmptyFeedbackCannotBeSent() throws Exception {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		EditText edit = (EditText) feedback.findViewById(R.id.edit_box);
		// The send button starts disabled on an empty text, is enabled by a single character and
		// is disabled again when the text is cleared.
		assertFalse(feedback.findViewById(R.id.right_text_btn).isEnabled());
		edit.setText("好");
		assertTrue(feedback.findViewById(R.id.right_text_btn).isEnabled());
		edit.setText("");
		assertFalse(feedback.findViewById(R.id.right_text_btn).isEnabled());
	}

	@Test
	public void aboutShowsTheAppAndItsDescription() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.aboutUs(null);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, nextStartedActivity()).setup().get();
		String text = screenText(about);
		// The screen text is the assertion message, so a failure shows what the screen held.
		assertTrue(text, text.contains("关于我们") && text.contains("无觅阅读") && text.contains("为你挑选好文章"));
	}

	@Test
	public void aCrashIsReported() throws Exception {
		Robolectric.buildActivity(SettingsActivity.class).setup();
		// the screen authenticates this device in the background; the report names the device once it has
		awaitBackgroundTasks();
		// once reported, ACRA hands the crash to the platform's handler, which ends the app; this JVM has none, so ACRA
		// would report its own failure to hand it on, and that one's, for the rest of the run: stand in for the platform
		ErrorReporter acra = ACRA.getErrorReporter();
		ReflectionHelpers.setField(acra, "mDfltExceptionHandler", (Thread.UncaughtExceptionHandler) (thread, e) -> {
		});
		Thread crashing = new Thread(() -> {
			// hashCode() ties the message to this test instance, so a report left by another run
			// cannot match.
			throw new IllegalStateException("crash-test-" + hashCode());
		});
		// the JVM's default handler is the ACRA of whichever Robolectric sandbox started last; this app's is its own
		crashing.setUncaughtExceptionHandler(acra);
		crashing.start();
		crashing.join();
		// The report is sent in the background, so the test polls the server.
		waitUntil(() -> reportWith("crash-test-" + hashCode()) != null);
		Map<String, String> report = reportWith("crash-test-" + hashCode());
		assertEquals("无觅阅读", report.get("app_name"));
		// The device id comes from the background authentication awaited above.
		assertTrue(report.get("device_id").length() > 0);
	}

	@Test
	public void aServiceStartedWithoutChannelsSendsASilentReport() throws Exception {
		// An intent without extras starts the service with no channels.
		Robolectric.buildService(OfflineDownloadService.class, new Intent()).create().startCommand(0, 1);
		waitUntil(() -> reportWith("BaseOfflineDownloadService.NullPointerException") != null);
	}

	@Test
	public void theDevelopmentStageSendsNoCrashReport() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The injector is rebuilt in the DEVELOPMENT stage with the app's own module
		// configuration.
		RoboGuice.setBaseApplicationInjector(app, Stage.DEVELOPMENT, RoboGuice.newDefaultRoboModule(app), ((MainApplication) app).moduleConfig());
		ACRA.getErrorReporter().setReportSender(new ErrorSender(app));
		// A silent exception is reported without ending the app.
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("dev-crash-" + hashCode()));
		// the report is handed to the sender and its file deleted
		waitUntil(() -> app.getFilesDir().list((dir, name) -> name.endsWith(".stacktrace")).length == 0);
		// Once the file is gone, a missing report on the server shows that the sender sent
		// nothing.
		assertEquals(null, reportWith("dev-crash-" + hashCode()));
	}

	private static Map<String, String> reportWith(String text) {
		// String.valueOf turns a missing stack trace into "null" instead of failing, and null is
		// returned when no report matches.
		return server.getState().getCrashReports().stream().filter(r -> String.valueOf(r.get("stack_trace")).contains(text)).findFirst()
				.orElse(null);
	}
}
