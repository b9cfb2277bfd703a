/*
 * These tests cover the settings screens. Each reaches SettingsActivity or
 * NotificationSettingActivity, either through the main screen's menu or by building it directly.
 * It then acts on a dialog or a check box and checks both the screen text and what the app stored
 * in preferences, in files or on the test server. text reads a TextView's string by id, and
 * waitUntil covers values the app loads in the background.
 */
package com.qualeto.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.LinkedHashSet;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.NotificationSettingActivity;
import com.qualeto.android.controller.activity.SettingsActivity;
import com.qualeto.android.model.domain.ImageLoadMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.view.SeekBarDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobileEmailFrequency;

import org.codehaus.jackson.JsonNode;

public class SettingsTest extends AppTestCase {

	/** J1: the main screen's menu opens the settings. */
	static SettingsActivity openSettings() throws Exception {
		// This relies on nextStartedActivity returning the intent from clickOnSettings, so nothing
		// may start another activity in between.
		MainActivity main = openMainScreen();
		main.clickOnSettings(null);
		return Robolectric.buildActivity(SettingsActivity.class, nextStartedActivity()).setup().get();
	}

	@Test
	public void settingsShowImageModeTextSizeAndCacheSize() throws Exception {
		SettingsActivity settings = openSettings();
		String text = screenText(settings);
		// 18.0 is the text size shown before any change is made.
		assertTrue(text, text.contains("仅WiFi下加载") && text.contains("离线下载") && text.contains("18.0"));
		// The cache size is computed in the background and shows up with a unit ending in B.
		waitUntil(() -> text(settings, R.id.cache_size).endsWith("B"));
	}

	@Test
	public void imageLoadModeIsChosenFromTheDialog() throws Exception {
		SettingsActivity settings = openSettings();
		settings.clickOnShowImageLoadModeDialog(null);
		ListView modes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
		shadowOf(modes).populateItems();
		// The second item shows 总是加载 and is stored as ALL_NETWORK under the preference key
		// R.id.image_load_mode.
		shadowOf(modes).performItemClick(1);
		assertEquals("总是加载", text(settings, R.id.load_mode_desc));
		assertEquals(ImageLoadMode.ALL_NETWORK, inject(PreferencesHelper.class).get(ImageLoadMode.class, R.id.image_load_mode, null));
	}

	@Test
	public void articleTextSizeIsSetWithTheSeekBar() throws Exception {
		SettingsActivity settings = openSettings();
		settings.showTextSizeSettingDialog(null);
		SeekBarDialog dialog = (SeekBarDialog) ShadowDialog.getLatestDialog();
		// Progress 50 is fed straight to the dialog's listener. Confirming shows 20.0 and stores
		// Float 20 under R.id.article_text_size.
		dialog.onProgressChanged(null, 50, true);
		dialog.findViewById(R.id.ok).performClick();
		assertEquals("20.0", text(settings, R.id.article_text_size_desc));
		assertEquals(Float.valueOf(20f), inject(PreferencesHelper.class).get(Float.class, R.id.article_text_size, null));
	}

	@Test
	public void clearingTheCacheKeepsTheUndeletableFiles() throws Exception {
		File storage = FileHelper.getStorageDirectory(RuntimeEnvironment.getApplication());
		File junk = new File(storage, "reader_modules/junk");
		// 40000 bytes make sure the cache shows a KB value above zero before clearing.
		FileUtils.writeByteArrayToFile(junk, new byte[40000]);
		MainActivity main = openMainScreen();
		// the open list draws its read marks from the channel's set
		LinkedHashSet<String> read = main.getArticleReadIds().get("首页");
		// The read marks of the 首页 channel; clearing the cache must empty this same set held by
		// the main screen.
		read.add("i1");
		main.clickOnSettings(null);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, nextStartedActivity()).setup().get();
		// Waiting for a nonzero KB value makes sure the junk file was counted before the clear.
		waitUntil(() -> text(settings, R.id.cache_size).endsWith("KB") && !text(settings, R.id.cache_size).equals("0KB"));
		settings.clearCache(null);
		// The ok button of the confirmation dialog; the cache is cleared only after it.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitUntil(() -> text(settings, R.id.cache_size).equals("0KB"));
		assertFalse(junk.exists());
		// User info and the channel list survive the clear, while the junk under reader_modules is
		// gone.
		assertTrue(new File(storage, "app_user_info").exists());
		assertTrue(new File(storage, "reader_channels").exists());
		assertTrue(read.isEmpty());
	}

	@Test
	public void notificationPreferencesAreReadBackFromTheServer() throws Exception {
		login("bob@example.com", "secret");
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The server state before any change; the screen must first show these same values.
		JsonNode before = server.getState().getUser("bob");
		settings.notificationSetting(null);
		NotificationSettingActivity first = Robolectric.buildActivity(NotificationSettingActivity.class, nextStartedActivity()).setup().get();
		SettingCheckBox emailAt = (SettingCheckBox) first.findViewById(R.id.at_me);
		SettingCheckBox pushAt = (SettingCheckBox) first.findViewById(R.id.push_notification_at);
		boolean emailAtBefore = before.get("notifyPref").get("emailAt").asBoolean();
		boolean pushAtBefore = before.get("pushOptions").get("pushAt").asBoolean();
		// Clicking before the load finishes would flip the wrong starting state, so the test waits
		// until both boxes match the server.
		waitUntil(() -> emailAt.isChecked() == emailAtBefore && pushAt.isChecked() == pushAtBefore);
		emailAt.findViewById(R.id.setting_check_box).performClick();
		pushAt.findViewById(R.id.setting_check_box).performClick();
		// Each click sends the flipped value to the server, so both fields must end up differing
		// from before.
		waitUntil(() -> server.getState().getUser("bob").get("pushOptions").get("pushAt").asBoolean() != pushAtBefore
				&& server.getState().getUser("bob").get("notifyPref").get("emailAt").asBoolean() != emailAtBefore);
		// A new screen loads its values from the server again and must show both values flipped.
		NotificationSettingActivity again = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
		SettingCheckBox emailAtAgain = (SettingCheckBox) again.findViewById(R.id.at_me);
		SettingCheckBox pushAtAgain = (SettingCheckBox) again.findViewById(R.id.push_notification_at);
		waitUntil(() -> emailAtAgain.isChecked() != emailAtBefore && pushAtAgain.isChecked() != pushAtBefore);
	}

	@Test
	public void savedEmailFrequencyStaysWhenTheSettingsOpen() throws Exception {
		login("alice@example.com", "secret");
		// The enum name of the saved frequency, as the server stores it.
		String saved = server.getState().getUser("alice").get("notifyPref").get("emailFollowFrequency").asText();
		NotificationSettingActivity settings = Robolectric.buildActivity(NotificationSettingActivity.class).setup().get();
		SettingCheckBox follow = (SettingCheckBox) settings.findViewById(R.id.follow_me);
		waitUntil(() -> follow.isChecked());
		// Lets any write that opening the screen might cause reach the server, so the equality
		// shows that opening does not overwrite the saved frequency.
		awaitBackgroundTasks();
		assertEquals(saved, server.getState().getUser("alice").get("notifyPref").get("emailFollowFrequency").asText());
		assertTrue(settings.findViewById(R.id.layout_send_frequency).isShown());
		// The label is the array entry at the enum's ordinal, so the array's order must match the
		// order in which MobileEmailFrequency declares its values.
		assertEquals(settings.getResources().getStringArray(R.array.email_follow_frequency)[MobileEmailFrequency.valueOf(saved).ordinal()],
				text(settings, R.id.email_follow_frequency));
	}

	static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
