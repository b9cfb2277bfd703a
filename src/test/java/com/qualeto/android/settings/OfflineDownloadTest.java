/*
 * These tests drive offline download through Robolectric, from the settings screen to the download
 * screen, the service, the download settings, the daily alarm and the saved channel state. The
 * download screen binds to a service that openOfflineDownload builds by hand, so tests run a
 * download by passing the service's start intent to onStartCommand on that same instance. Progress
 * and results are then read back from the screen's rows, from the files the run wrote and from
 * preferences. Background work is awaited with waitUntil before each assertion.
 */
package com.qualeto.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.OfflineDownloadActivity;
import com.qualeto.android.controller.activity.OfflineDownloadSettingActivity;
import com.qualeto.android.controller.activity.SettingsActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.reading.ArticlePageTest;
import com.qualeto.android.reading.LoadedUrls;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.MobileReaderModule;
import com.qualeto.model.domain.mobile.MobileSiteCategory;

public class OfflineDownloadTest extends AppTestCase {

	/**
	 * Set by each call of openOfflineDownload. The screen is bound to this instance, so
	 * onStartCommand on it feeds that screen's progress.
	 */
	private OfflineDownloadService service;

	/** Android binds the screen to the one running download service. */
	private OfflineDownloadActivity openOfflineDownload(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// The service is created before the activity so its binder already exists when setup
		// binds; the shadow application then hands that binder back for this component name.
		service = Robolectric.buildService(OfflineDownloadService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OfflineDownloadService.class), service.onBind(null));
		return Robolectric.buildActivity(OfflineDownloadActivity.class, intent).setup().get();
	}

	/** The last start of that service (binding the screen to it is listed too). */
	static Intent startedService(Class<?> type) {
		Intent intent, last = null;
		// Each call drains the shadow's queue of started services, so a second call returns null
		// unless something was started since. Intents for other classes are passed over, and a
		// later match replaces an earlier one.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			last = intent.getComponent().getClassName().equals(type.getName()) ? intent : last;
		}
		return last;
	}

	private static List<String> rows(ViewGroup list) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A SettingCheckBox row becomes "true" or "false". Any other row must hold TextViews
			// with the ids title and button and becomes title:button, for example "体育:已取消" for a
			// cancelled channel, or "首页:" while its button is still empty.
			rows.add(row instanceof SettingCheckBox ? ((SettingCheckBox) row).isChecked() + ""
					: ((TextView) row.findViewById(R.id.title)).getText() + ":" + ((TextView) row.findViewById(R.id.button)).getText());
		}
		return rows;
	}

	@Test
	public void offlineDownloadOpensFromSettingsAfterConfirmingOffWifi() throws Exception {
		// On a mobile network offlineDownload asks for confirmation first. Only the ok click
		// starts the download screen, which is why nextStartedActivity returns its intent
		// afterwards.
		network(ConnectivityManager.TYPE_MOBILE);
		SettingsActivity settings = SettingsTest.openSettings();
		settings.offlineDownload(null);
		assertEquals("当前不是WiFi网络，确定离线下载吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		OfflineDownloadActivity offline = openOfflineDownload(nextStartedActivity());
		// Channels load in the background, so the rows are compared only once all four exist.
		// Their buttons are empty because no download has started.
		waitUntil(() -> rows((ViewGroup) offline.findViewById(R.id.channel_list)).size() == 4);
		assertEquals(List.of("首页:", "科技:", "财经:", "体育:"), rows((ViewGroup) offline.findViewById(R.id.channel_list)));
	}

	@Test
	@Config(shadows = LoadedUrls.class)
	public void downloadNowFetchesTheChannelsSoArticlesOpenOffline() throws Exception {
		// With WiFi, offlineDownload starts the screen without the confirmation dialog that the
		// first test clicks through.
		network(ConnectivityManager.TYPE_WIFI);
		SettingsActivity settings = SettingsTest.openSettings();
		settings.offlineDownload(null);
		OfflineDownloadActivity offline = openOfflineDownload(nextStartedActivity());
		ViewGroup list = (ViewGroup) offline.findViewById(R.id.channel_list);
		waitUntil(() -> list.getChildCount() == 4);
		// Opening the screen started the service. Robolectric does not deliver that start on its
		// own, so the intent is passed by hand to the bound instance.
		Intent start = startedService(OfflineDownloadService.class);
		service.onStartCommand(start, 0, 1);
		// The fourth channel is cancelled right after the start, so its module file must not exist
		// while the finance module is written.
		offline.onCancel(list.getChildAt(3).findViewById(R.id.button));
		TextView total = (TextView) offline.findViewById(R.id.progress);
		// Reaching 100% marks the end of the run, even with one channel cancelled, so the files
		// are checked only after it.
		waitUntil(() -> total.getText().toString().equals("100%"));
		assertEquals("体育:已取消", rows(list).get(3));
		FileHelper fileHelper = inject(FileHelper.class);
		assertFalse(fileHelper.exists(FileHelper.filePath("reader_modules", "体育")));
		// The module is read back with the same path helper the app writes with. Its first item is
		// the article that is opened offline further down.
		MobileReaderModule finance = fileHelper.read(FileHelper.filePath("reader_modules", "财经"), MobileReaderModule.class);
		assertEquals("央行公布上月金融数据", finance.getItemEntries().get(0).getItem().getMetadata());

		TextView button = (TextView) offline.findViewById(R.id.button);
		// Each call toggles the download. The first starts it and shows the stop label, the second
		// stops it and restores the start label.
		offline.startOrStopDownload(button);
		assertEquals("停止下载", button.getText().toString());
		offline.startOrStopDownload(button);
		assertEquals("开始下载", button.getText().toString());

		// Without a network the article below has to come from the downloaded files;
		// networkSettles waits out the app's cached network state.
		network(-1);
		ArticlePageTest.networkSettles();
		// Cleared so that the search below sees only URLs loaded by this article page.
		LoadedUrls.urls.clear();
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
				ArticleActivity.createDefaultIntent(offline, new ArticleInfo(finance.getItemEntries().get(0).getItem()))).setup().get();
		WebView web = (WebView) article.findViewById(R.id.web_view);
		// Robolectric's WebView loads nothing, so the page-finished callback is fired by hand;
		// that is what makes the activity push the content through javascript.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/article.html");
		// the article's info may reach the page before or after its content
		waitUntil(() -> String.valueOf(LoadedUrls.find("javascript:setContent(")).contains("贷款增长平稳"));
	}

	@Test
	public void channelsModeAndDailyTimeAreChosenAndTheDailyRunSkipsWithoutWifi() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		SettingsActivity settings = SettingsTest.openSettings();
		settings.offlineDownload(null);
		OfflineDownloadActivity offline = openOfflineDownload(nextStartedActivity());
		waitUntil(() -> ((ViewGroup) offline.findViewById(R.id.channel_list)).getChildCount() == 4);
		// The right-hand title button opens the download settings, whose intent is the next
		// started activity.
		offline.findViewById(R.id.right_text_btn).performClick();
		OfflineDownloadSettingActivity setting = Robolectric.buildActivity(OfflineDownloadSettingActivity.class, nextStartedActivity()).setup().get();
		ViewGroup channels = (ViewGroup) setting.findViewById(R.id.channel_list);
		waitUntil(() -> channels.getChildCount() == 4);
		// Unchecking the fourth channel is why the daily alarm carries only three names.
		channels.getChildAt(3).findViewById(R.id.setting_check_box).performClick();
		setting.showDownloadModeDialog(null);
		ListView modes = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.selection_list);
		// populateItems makes the ListView build its rows, so performItemClick(1) picks the second
		// mode, labelled 仅文字.
		shadowOf(modes).populateItems();
		shadowOf(modes).performItemClick(1);
		assertTrue(screenText(setting).contains("仅文字"));
		setting.findViewById(R.id.timing_download).findViewById(R.id.setting_check_box).performClick();
		// The time picker is posted to the main looper when the box is checked. Idling it shows
		// the dialog, so getLatestDialog returns the picker.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(7, 30);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		AlarmManager alarms = (AlarmManager) setting.getSystemService(Context.ALARM_SERVICE);
		// The alarm is scheduled only after the chosen time is handled in the background, hence
		// the wait.
		waitUntil(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// The PendingIntent's saved intent is what the alarm starts each day. It carries the
		// checked channels as ProcessItems.
		Intent daily = shadowOf(alarm.operation).getSavedIntent();
		List<ProcessItem> items = daily.getParcelableArrayListExtra("processItems");
		assertEquals(List.of("首页", "科技", "财经"), items.stream().map(ProcessItem::getName).toList());

		network(ConnectivityManager.TYPE_MOBILE);
		// the app keeps the network state for two seconds of the wall clock, which the looper's clock doesn't move
		ArticlePageTest.networkSettles();
		// A fresh service started with the alarm's intent stands for the daily run. On a mobile
		// network it posts the skipped notification instead of downloading.
		Robolectric.buildService(OfflineDownloadService.class, daily).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) setting.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(R.id.timing_offline_download_skipped));
	}

	@Test
	public void dailyTimeIsPickedAfterTheScreenIsRecreated() throws Exception {
		// Built without an intent, so the settings screen opens on its own without the download
		// screen.
		ActivityController<OfflineDownloadSettingActivity> controller = Robolectric.buildActivity(OfflineDownloadSettingActivity.class).setup();
		controller.get().showDownloadTimeDialog(null);
		// Idling first puts the picker on screen, so that recreation happens while it is showing.
		shadowOf(Looper.getMainLooper()).idle();
		// turning the device recreates the screen, with the time picker on it
		controller.recreate();
		// Dialogs from both instances can be in the shown list, so the picker is picked by type
		// and by still showing, not by being the latest.
		awaitBackgroundTasks();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getShownDialogs().stream()
				.filter(dialog -> dialog instanceof TimePickerDialog && dialog.isShowing()).findFirst().get();
		picker.updateTime(6, 45);
		picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		String time = ((TextView) controller.get().findViewById(R.id.download_time)).getText().toString();
		// Only the end is checked, because this test does not fix the label's prefix; the hour has
		// no leading zero.
		assertTrue(time, time.endsWith("6:45"));
	}

	@Test
	public void moreThanThirtyChannelsAreRefused() throws Exception {
		List<ChannelItem> many = new ArrayList<ChannelItem>();
		// 35 channels, c1 to c35, five more than the thirty allowed.
		for (int i = 1; i <= 35; i++) {
			many.add(new ChannelItem(new MobileSiteCategory("c" + i, "频道" + i, null, null)));
		}
		// Written to the file the app reads its channel list from, before the screen opens and
		// loads it.
		inject(FileHelper.class).write(many, "reader_channels", false);
		OfflineDownloadSettingActivity setting = Robolectric.buildActivity(OfflineDownloadSettingActivity.class).setup().get();
		ViewGroup channels = (ViewGroup) setting.findViewById(R.id.channel_list);
		// 36 rows: the 35 channels plus one other row.
		waitUntil(() -> channels.getChildCount() == 36);
		// rows turns check boxes into "true" or "false", and parseBoolean gives false for the
		// other row, so this counts checked channels, of which thirty start checked.
		assertEquals(30, rows(channels).stream().filter(Boolean::parseBoolean).count());
		// Child 33 is one of the unchecked rows. The click is refused with a toast and the row
		// stays unchecked.
		View unchecked = channels.getChildAt(33).findViewById(R.id.setting_check_box);
		unchecked.performClick();
		assertFalse(((SettingCheckBox) channels.getChildAt(33)).isChecked());
		assertEquals("离线下载的频道太多了", toast());
		// Enabling all is still capped, so the state saved under offline_download_channel_state
		// holds exactly thirty true values.
		setting.enableAll(null);
		Map<ProcessItem, Boolean> saved = inject(PreferencesHelper.class).get(new TypeReference<Map<ProcessItem, Boolean>>() {
		}, "offline_download_channel_state", null);
		assertEquals(30, saved.values().stream().filter(b -> b).count());
	}
}
