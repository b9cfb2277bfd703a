/*
 * Robolectric tests of the update offer on the cover screen and the download that follows. Each
 * test sets the version system properties before the screens start, and clearVersions removes them
 * afterwards so that later tests see no update. confirmUpdateOnTheCover creates the main screen,
 * builds the cover from the intent it starts, waits for the update dialog and confirms it. The
 * tests then run AppDownloadService from the intent that the app started and check either the
 * installer intent or, when the download cannot be stored, the dialog that only offers to quit.
 */
package com.qualeto.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.CoverActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.service.AppDownloadService;

import static org.robolectric.Shadows.shadowOf;

public class AppUpdateTest extends AppTestCase {

	@After
	public void clearVersions() {
		System.clearProperty("qualeto.newest.version");
		System.clearProperty("qualeto.min.version");
	}

	/** The launcher opens the cover, which finds the newer version and offers it; the user confirms. */
	private static CoverActivity confirmUpdateOnTheCover() throws Exception {
		// The main screen is only created, not set up, which is enough for it to start the cover.
		Robolectric.buildActivity(MainActivity.class).create();
		CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, nextStartedActivity()).setup().get();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		assertEquals("应用更新", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		// The first button of the update dialog confirms the update.
		ShadowDialog.getLatestDialog().findViewById(R.id.button_stub_1).performClick();
		return cover;
	}

	@Test
	public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		System.setProperty("qualeto.newest.version", "2");
		confirmUpdateOnTheCover();
		Intent download = OfflineDownloadTest.startedService(AppDownloadService.class);
		// Running the start command performs the download.
		Robolectric.buildService(AppDownloadService.class, download).create().startCommand(0, 1);
		Intent[] install = new Intent[1];
		// Lambdas can only capture effectively final locals, so the intent is kept in a
		// one-element array; polling skips other started activities until a VIEW intent appears.
		waitUntil(() -> (install[0] = nextStartedActivity()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
		// This is the MIME type of an Android package, which hands the file to the installer.
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		// The file name ends with the newest version, "-2" here, and the file must not be empty.
		assertTrue(apk.getName().endsWith("-2.apk") && apk.length() > 0);
	}

	@Test
	public void aFailedForcedUpdateOnlyOffersToQuit() throws Exception {
		System.setProperty("qualeto.newest.version", "3");
		System.setProperty("qualeto.min.version", "2");
		CoverActivity cover = confirmUpdateOnTheCover();
		// With a newest version of 3 and a minimum of 2, confirming finishes the cover with
		// RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(cover).getResultCode());
		assertTrue(cover.isFinishing());
		// the storage cannot take the download
		FileUtils.writeStringToFile(new File(FileHelper.getStorageDirectory(RuntimeEnvironment.getApplication()), "temp"), "");
		// The current dialog is kept so that the wait below can notice when a new one replaces it.
		Dialog offer = ShadowDialog.getLatestDialog();
		Robolectric.buildService(AppDownloadService.class, OfflineDownloadTest.startedService(AppDownloadService.class)).create().startCommand(0, 1);
		waitUntil(() -> ShadowDialog.getLatestDialog() != offer);
		Dialog quit = ShadowDialog.getLatestDialog();
		assertEquals("下载失败", ((TextView) quit.findViewById(R.id.message)).getText().toString());
		// After a failed forced update, the only button offers to quit.
		assertEquals("退出", ((TextView) quit.findViewById(R.id.ok)).getText().toString());
	}
}
