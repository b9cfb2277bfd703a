/*
 * Builds the settings screen for offline downloads: the download mode, an optional daily timed
 * download, and which channels to fetch, with at most 30 channels checked. Preferences hold the
 * mode, the timing flag, the download time and a map from each process item to its checked state.
 * That map loads in the background in onCreate, and until it arrives the timing switch and the
 * enable/disable buttons do nothing. Subclasses supply the channel type, the top bar, the channel
 * rows (built with addItem), the process items and the service intent. Picking a time, or changing
 * channels while timing is on, leads to a repeating daily alarm that starts the service, scheduled
 * at once or deferred through shouldSetAlarm until loading ends or finish runs.
 */
package com.qualeto.android.controller.activity;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.RadioSelectionDialogAdapter;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.OfflineDownloadMode;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.service.BaseOfflineDownloadService;
import com.qualeto.android.util.ContextToast;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.RadioSelectionDialog;
import com.qualeto.android.view.SettingCheckBox;
import com.qualeto.model.domain.mobile.IdModel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.event.EventManager;

public abstract class BaseOfflineDownloadSettingActivity<T extends IdModel> extends TrackedRoboFragmentActivity {
    /**
     * Preference key for the chosen OfflineDownloadMode; the mode's ordinal also indexes the
     * offline_donwload_modes string array, so the enum order and the array order must match.
     */
    public static final String DOWNLOAD_MODE = "offline_download_mode";
    /**
     * Preference key for the map from process item to checked state.
     */
    public static final String DOWNLOAD_CHANNEL_STATE = "offline_download_channel_state";
    /**
     * Cap on checked channels, enforced in addItem, in the shared check listener and in
     * launchOrCloseAll.
     */
    public static final int MAX_DOWNLOAD_CHANNEL = 30;

    /**
     * Key for the download time in epoch milliseconds, read by the activity, by TimePickerFragment
     * and by setDownloadAlarm.
     */
    private static final String DOWNLOAD_TIME = "offline_download_time";
    private static final String TIMING_DOWNLOAD = "offline_download_timing_download";

    private RadioSelectionDialog<OfflineDownloadMode> downloadModeDialog;

    private TextView offlineDownloadModeDesc;
    private SettingCheckBox timingDownload;
    private LinearLayout downloadTimeLayout;
    private TextView downloadTime;
    private LinearLayout channelList;

    @Inject
    private ContextToast contextToast;
    @Inject
    private AlarmManager alarmManager;
    @Inject
    private FileHelper fileHelper;
    @Inject
    private EventManager eventManager;

    /**
     * Stays null until the background load in onCreate finishes, and handlers test it to tell
     * whether channels are ready; channels with no entry count as checked.
     */
    private Map<ProcessItem, Boolean> processItemToDownloadState;
    /**
     * Mode labels, indexed by OfflineDownloadMode ordinal.
     */
    private String[] offlineDownloadModes;

    /**
     * Number of checked channel boxes, kept by addItem and the shared listener so the cap can be
     * tested without scanning the rows.
     */
    private int checkedCount;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

    /**
     * Marks an alarm still to be scheduled: set when a time is picked before loading ends or when
     * channels change with timing on, and cleared by setDownloadAlarm and by turning timing off.
     */
    private volatile boolean shouldSetAlarm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_download_setting);

        offlineDownloadModes = getResources().getStringArray(R.array.offline_donwload_modes);

        offlineDownloadModeDesc = (TextView) findViewById(R.id.offline_download_mode_desc);
        timingDownload = (SettingCheckBox) findViewById(R.id.timing_download);
        downloadTimeLayout = (LinearLayout) findViewById(R.id.download_time_layout);
        downloadTime = (TextView) findViewById(R.id.download_time);
        channelList = (LinearLayout) findViewById(R.id.channel_list);

        initTopBar();

        // Shows the saved mode's label, or DOWNLOAD_ALL's when nothing is saved.
        offlineDownloadModeDesc.setText(offlineDownloadModes[prefHelper.get(OfflineDownloadMode.class, DOWNLOAD_MODE,
                OfflineDownloadMode.DOWNLOAD_ALL).ordinal()]);

        timingDownload.setChecked(prefHelper.get(boolean.class, TIMING_DOWNLOAD, false));
        // With timing on, the time row sits under the switch, so the switch takes the upper
        // rounded background and the row the lower one.
        if (timingDownload.isChecked()) {
            downloadTimeLayout.setVisibility(View.VISIBLE);
            Utils.updateViewBackgroundResource(timingDownload, R.drawable.round_corner_item_above_bg,
                    R.drawable.round_corner_item_above_bg_night, imageLoader.skinMode());
        }
        Utils.updateViewBackgroundResource(downloadTimeLayout, R.drawable.round_corner_item_below_bg,
                R.drawable.round_corner_item_below_bg_night, imageLoader.skinMode());

        // Without a saved time the current moment is shown, and it is stored too, because
        // setDownloadTime also saves.
        setDownloadTime(prefHelper.get(long.class, DOWNLOAD_TIME, Utils.now().getTime()));
        timingDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Before the state map loads, the change is undone so no alarm is built without
                // channel data.
                if (processItemToDownloadState == null) {
                    buttonView.toggle();
                } else {
                    prefHelper.save(isChecked, TIMING_DOWNLOAD);
                    if (isChecked) {
                        downloadTimeLayout.setVisibility(View.VISIBLE);
                        Utils.updateViewBackgroundResource(timingDownload, R.drawable.round_corner_item_above_bg,
                                R.drawable.round_corner_item_above_bg_night, imageLoader.skinMode());
                        showDownloadTimeDialog(downloadTimeLayout);
                    } else {
                        hideDownloadTimeLayout();
                        // Turning timing off cancels the alarm; the PendingIntent is built the
                        // same way as in setDownloadAlarm, with request code 0, so the cancel
                        // targets the scheduled one.
                        new GetOfflineDownloadIntentTask(BaseOfflineDownloadSettingActivity.this) {
                            @Override
                            protected void onSuccess(PendingIntent downloadIntent) throws Exception {
                                alarmManager.cancel(downloadIntent);
                            }
                        }.execute();
                        shouldSetAlarm = false;
                    }
                }
            }
        });

        // Shared by every channel box. A check that would pass MAX_DOWNLOAD_CHANNEL is reverted
        // with a toast and nothing is saved; otherwise the count, the map and the preferences are
        // updated. Example: with 30 boxes checked, checking a 31st flips it back and leaves
        // checkedCount at 30.
        onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (checkedCount >= MAX_DOWNLOAD_CHANNEL) {
                        buttonView.toggle();
                        contextToast.show(R.string.offline_download_channel_count_exceed,
                                Toast.LENGTH_SHORT);
                        return;
                    } else {
                        ++checkedCount;
                    }
                } else {
                    --checkedCount;
                }

                processItemToDownloadState.put((ProcessItem) buttonView.getTag(), isChecked);
                saveDownloadSubscriptionState();
            }
        };

        // Loads the saved state map and the channel list off the UI thread; the map is assigned
        // inside call, so handlers see it as non-null only from then on. Rows are built in
        // onSuccess, and any alarm requested meanwhile is scheduled after them.
        new ProgressAsyncTask<List<T>>(this) {
            @SuppressWarnings("unchecked")
            @Override
            public List<T> call() throws Exception {
                processItemToDownloadState = prefHelper.get(
                        new TypeReference<Map<ProcessItem, Boolean>>() {
                        }, DOWNLOAD_CHANNEL_STATE,
                        new HashMap<ProcessItem, Boolean>());
                return getDownloadChannels();
            }

            @Override
            protected void onSuccess(List<T> channels) throws Exception {
                initChannelList(channels);
                if (shouldSetAlarm) {
                    setDownloadAlarm();
                }
            }

            @Override
            protected void processOwnException(Exception e) throws RuntimeException {
                contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
            }
        }.execute();
    }

    /**
     * Reads the channel list from the file named by the first entry of
     * extra_undeletable_filenames, parsed with the subclass's type reference;
     * GetOfflineDownloadIntentTask reads it the same way.
     */
    protected List<T> getDownloadChannels() throws Exception {
        return fileHelper.read(
                getResources().getStringArray(R.array.extra_undeletable_filenames)[0],
                getChannelsTypeRef());
    }

    protected abstract TypeReference<List<T>> getChannelsTypeRef();

    protected abstract void initTopBar();

    protected abstract void initChannelList(List<T> channels);

    /**
     * Adds one channel row with the given background. A channel is checked if it has no saved
     * state or was saved as checked, and only while the count stays within the cap. Example: 32
     * channels with nothing saved gives 30 checked and the last 2 unchecked. The outcome is
     * written into the in-memory map, so channels pushed over the cap are recorded as false.
     */
    protected void addItem(ProcessItem item, int rid) {
        SettingCheckBox checkBox = new SettingCheckBox(this);
        checkBox.setBackgroundResource(rid);
        checkBox.updateSkins(imageLoader.skinMode());
        checkBox.setTitle(item.getName());

        boolean checked = false;
        if (checkedCount + 1 <= MAX_DOWNLOAD_CHANNEL) {
            if (processItemToDownloadState.get(item) == null
                    || processItemToDownloadState.get(item)) {
                ++checkedCount;
                checked = true;
            }
        }
        checkBox.setChecked(checked);

        // Attached after setChecked, so the initial state is not counted a second time by the
        // listener.
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);

        // The tag carries the item so the listener and updateCheckState can find its map key.
        checkBox.setTag(item);
        processItemToDownloadState.put(item, checked);
        channelList.addView(checkBox);
    }

    /**
     * With the time row gone, the switch goes back to the single rounded background.
     */
    private void hideDownloadTimeLayout() {
        downloadTimeLayout.setVisibility(View.GONE);
        Utils.updateViewBackgroundResource(timingDownload, R.drawable.round_corner_item_single_bg,
                R.drawable.round_corner_item_single_bg_night, imageLoader.skinMode());
    }

    /**
     * Takes a View so it can serve as a click handler; the fragment reads the saved time by
     * itself.
     */
    public void showDownloadTimeDialog(View v) {
        new TimePickerFragment().show(getSupportFragmentManager(), "timePicker");
    }

    /**
     * Shows the time as 24-hour kk:mm or, following the device setting, as a 12-hour value with
     * its am/pm marker swapped for the replacement text, then saves the raw milliseconds.
     */
    private void setDownloadTime(long inTimeInMillis) {
        if (DateFormat.is24HourFormat(getApplicationContext())) {
            downloadTime.setText(DateFormat.format("kk:mm", inTimeInMillis));
        } else {
            String time = DateFormat.format("aa h:mm", inTimeInMillis).toString();
            time = time.replaceFirst("am", "上午");
            time = time.replaceFirst("pm", "下午");
            downloadTime.setText(time);
        }
        prefHelper.save(inTimeInMillis, DOWNLOAD_TIME);
    }

    /**
     * Picks the download time: onCreateDialog starts from the saved time, onTimeSet keeps today's
     * date with the chosen hour and minute, and onDismiss saves and schedules the result.
     */
    public static class TimePickerFragment extends DialogFragment implements
            TimePickerDialog.OnTimeSetListener {
        private Calendar c;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            c = Calendar.getInstance();
            c.setTimeInMillis(((BaseOfflineDownloadSettingActivity<?>) getActivity()).prefHelper.get(long.class, DOWNLOAD_TIME,
                    Utils.now().getTime()));
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            return new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            // Seconds are zeroed so the alarm fires on the chosen minute.
            c.set(Calendar.SECOND, 0);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            BaseOfflineDownloadSettingActivity<?> activity = (BaseOfflineDownloadSettingActivity<?>) getActivity();
            if (activity == null) {
                // the screen is being recreated: the new one shows the picker again
                return;
            }
            // A time already past today moves to tomorrow. Example: at 20:00, picking 07:30 gives
            // 07:30 on the next day.
            if (c.before(Calendar.getInstance())) {
                c.add(Calendar.DATE, 1);
            }
            activity.setDownloadTime(c.getTimeInMillis());
            // If the state map has not loaded yet, the alarm waits for the load task's onSuccess
            // or for finish.
            if (activity.processItemToDownloadState != null) {
                activity.setDownloadAlarm();
            } else {
                activity.shouldSetAlarm = true;
            }
        }
    }

    /**
     * Clears the pending flag first, then schedules a daily RTC_WAKEUP alarm at the saved time;
     * FLAG_UPDATE_CURRENT lets a new channel selection replace the extras of an alarm already set.
     */
    private void setDownloadAlarm() {
        shouldSetAlarm = false;
        new GetOfflineDownloadIntentTask(this) {
            @Override
            protected void onSuccess(PendingIntent downloadIntent) throws Exception {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, prefHelper.get(long.class,
                        DOWNLOAD_TIME, Utils.now().getTime()), AlarmManager.INTERVAL_DAY,
                        downloadIntent);
            }
        }.execute();
    }

    public void enableAll(View v) {
        launchOrCloseAll(true);
    }

    public void disableAll(View v) {
        launchOrCloseAll(false);
    }

    /**
     * Does nothing until the state map loads. Rows are visited from last to first, and when
     * enabling, any row at index 30 or beyond is unchecked, so only the first 30 can end up
     * checked. Example: 35 rows gives rows 34 to 30 off and 29 to 0 on. The map is saved once, and
     * only if some box changed.
     */
    private void launchOrCloseAll(boolean launch) {
        if (processItemToDownloadState != null) {
            boolean updated = false;
            for (int i = channelList.getChildCount() - 1; i >= 0; --i) {
                SettingCheckBox cb = (SettingCheckBox) channelList.getChildAt(i);
                if (launch && i >= MAX_DOWNLOAD_CHANNEL) {
                    updated |= updateCheckState(cb, false);
                } else {
                    updated |= updateCheckState(cb, launch);
                }
            }
            if (updated) {
                saveDownloadSubscriptionState();
            }
        }
    }

    /**
     * Returns true only when the box's state differed; the map is updated in memory and saving is
     * left to the caller.
     */
    private boolean updateCheckState(SettingCheckBox cb, boolean checked) {
        boolean updated = false;
        if (cb.isChecked() != checked) {
            cb.setChecked(checked);
            processItemToDownloadState.put((ProcessItem) cb.getTag(), checked);
            updated = true;
        }
        return updated;
    }

    /**
     * Schedules an alarm still pending from earlier changes before the screen closes.
     */
    @Override
    public void finish() {
        if (shouldSetAlarm) {
            setDownloadAlarm();
        }
        super.finish();
    }

    /**
     * Persists the map and sets RESULT_OK so the caller learns channels changed; with timing on,
     * the alarm is only flagged here and rescheduled later, not on every tap.
     */
    private void saveDownloadSubscriptionState() {
        prefHelper.save(processItemToDownloadState, DOWNLOAD_CHANNEL_STATE);
        setResult(RESULT_OK);
        if (timingDownload.isChecked()) {
            shouldSetAlarm = true;
        }
    }

    /**
     * The dialog is built once and reused; each show preselects the saved mode, and a selection
     * saves it and updates the label.
     */
    public void showDownloadModeDialog(View v) {
        if (downloadModeDialog == null) {
            downloadModeDialog = new RadioSelectionDialog<OfflineDownloadMode>(
                    BaseOfflineDownloadSettingActivity.this,
                    getString(R.string.offline_download_mode),
                    new RadioSelectionDialog.EnumConverter<OfflineDownloadMode>(OfflineDownloadMode.class),
                    imageLoader.skinMode(), eventManager) {
                @Override
                protected void onSelected(OfflineDownloadMode selectedItem) {
                    prefHelper.save(selectedItem, DOWNLOAD_MODE);
                    offlineDownloadModeDesc
                            .setText(offlineDownloadModes[selectedItem.ordinal()]);
                }

                @Override
                protected RadioSelectionDialogAdapter<OfflineDownloadMode> getAdapter() {
                    return new RadioSelectionDialogAdapter<OfflineDownloadMode>(getContext(),
                            offlineDownloadModes);
                }
            };
        }
        downloadModeDialog.show(prefHelper.get(OfflineDownloadMode.class, DOWNLOAD_MODE,
                OfflineDownloadMode.DOWNLOAD_ALL).ordinal());
    }

    protected abstract ArrayList<ProcessItem> processItems(
            Map<ProcessItem, Boolean> processItemToDownloadState, List<T> downloadChannels);

    protected abstract ProcessItem create(T downloadChannel);

    /**
     * Applies the day or night backgrounds and text colors for the given skin mode to the screen's
     * fixed views.
     */
    @Override
    public void updateSkins(SkinMode skinMode) {
        super.updateSkins(skinMode);
        Utils.updateViewBackgroundResource(findViewById(R.id.container), R.color.list_bg_color,
                R.color.color_6, skinMode);

        Utils.updateViewBackgroundResource(findViewById(R.id.layout_download_mode),
                R.drawable.round_corner_item_single_bg,
                R.drawable.round_corner_item_single_bg_night, skinMode);

        Utils.updateTextColor((TextView) findViewById(R.id.offline_title), R.color.color_14,
                R.color.color_4, skinMode);

        ((SettingCheckBox) findViewById(R.id.timing_download)).updateSkins(skinMode);

        Utils.updateTextColor((TextView) findViewById(R.id.download_title), R.color.color_14,
                R.color.color_4, skinMode);

        Utils.updateViewBackgroundResource(findViewById(R.id.enable_all),
                R.drawable.ic_download_channel_btn_bg, R.drawable.ic_download_channel_btn_bg_night,
                skinMode);
        Utils.updateViewBackgroundResource(findViewById(R.id.disable_all),
                R.drawable.ic_download_channel_btn_bg, R.drawable.ic_download_channel_btn_bg_night,
                skinMode);

        Utils.updateTextColor((Button) findViewById(R.id.enable_all), R.color.color_14,
                R.color.color_4, skinMode);
        Utils.updateTextColor((Button) findViewById(R.id.disable_all), R.color.color_14,
                R.color.color_4, skinMode);
    }

    protected abstract Intent createDownloadServiceIntent();

    /**
     * Builds, off the UI thread, the PendingIntent that starts the download service for timed
     * downloads.
     */
    private class GetOfflineDownloadIntentTask extends QualetoAsyncTask<PendingIntent> {
        @Inject
        private FileHelper fileHelper;

        protected GetOfflineDownloadIntentTask(Context context) {
            super(context);
        }

        @Override
        public PendingIntent call() throws Exception {
            // Rereads the channels and drops those saved as unchecked; channels with no saved
            // state stay in, matching addItem's default.
            List<T> downloadChannels = getDownloadChannels();
            Iterator<T> it = downloadChannels.iterator();
            while (it.hasNext()) {
                if (Boolean.FALSE.equals(processItemToDownloadState.get(create(it.next())))) {
                    it.remove();
                }
            }

            // The extras carry the subclass's process items and flag the start as a timed
            // download; request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent
            // whose extras are refreshed.
            Intent i = createDownloadServiceIntent();
            i.putParcelableArrayListExtra(BaseOfflineDownloadService.EXTRA_PROCESS_ITEMS,
                    processItems(processItemToDownloadState, downloadChannels));
            i.putExtra(BaseOfflineDownloadService.EXTRA_TIMING_DOWNLOAD, true);
            return PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
