/*
 * Shows a list of download items and drives a bound download service through Messenger messages to
 * start, stop, cancel and track the downloads. onCreate builds the views and runs
 * AddProcessItemsTask, which reads the item list from a file and drops items whose saved state is
 * false. It then hands the rest to the subclass's initDownloadList, binds the service and starts
 * it with the item list. Replies from the service arrive in the handler inside incomingMessenger
 * and update the rows. State is shared through processItemToIndex, which maps each item to its row
 * position in downloadChannelList. Each row's button carries a process_item_working_tag Boolean,
 * and the main button carries a Boolean tag holding the started state.
 */
package com.qualeto.android.controller.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ProgressAsyncTask;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.service.BaseOfflineDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.IdModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public abstract class BaseOfflineDownloadActivity<T extends IdModel> extends TrackedRoboActivity {
    /**
     * Bundle keys shared with the service; the handler reads canceled and unfinished lists,
     * progress floats and a single item under these names.
     */
    public static final String EXTRA_CANCELED_PROCESS_ITEMS = "canceledProcessItems";
    public static final String EXTRA_UNFINISHED_PROCESS_ITEMS = "unfinishedProcessItems";
    public static final String EXTRA_PROGRESS = "progress";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_PROCESS_ITEM = "processItem";

    private static final Logger logger = new Logger(BaseOfflineDownloadActivity.class);

    @Inject
    private ActivityService activityService;
    @Inject
    private FileHelper fileHelper;

    /**
     * Maps each item to the child index of its row in downloadChannelList; every row lookup in the
     * handler, onCancel and updateProcessItemStates goes through it, so it must be cleared
     * together with the row views. As a LinkedHashMap it keeps insertion order, which fixes the
     * order of the item list sent to the service.
     */
    private Map<ProcessItem, Integer> processItemToIndex;

    private LinearLayout downloadChannelList;
    private TextView button;
    private TextView progress;
    private LayoutInflater inflater;



    /**
     * Receives the service's replies and is set as replyTo on each outgoing message;
     * serviceMessenger stays null until the connection is made and again after a disconnect.
     */
    private Messenger incomingMessenger;
    private Messenger serviceMessenger;
    protected abstract ProcessItem create(T t);
    private ServiceConnection connection;
    /**
     * One task instance, run from onCreate with restartService false and from onActivityResult
     * with true.
     */
    private AddProcessItemsTask addProcessItemsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_download);
        activityService.add(this, false);

        button = (TextView) findViewById(R.id.button);
        progress = (TextView) findViewById(R.id.progress);
        downloadChannelList = (LinearLayout) findViewById(R.id.channel_list);
        initTopBar();
        inflater = LayoutInflater.from(this);
        processItemToIndex = new LinkedHashMap<ProcessItem, Integer>();
        addProcessItemsTask = new AddProcessItemsTask(this);
        // Loading with restartService false makes onSuccess bind to the service instead of only
        // restarting it.
        addProcessItemsTask.execute(false);
        updateTotleProgress(0);
        incomingMessenger = new Messenger(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == R.id.offline_download_msg_update_progress) {
                    Bundle data = msg.getData();
                    // The class loader must be set before getParcelable so the ProcessItem
                    // parcelables can be unmarshalled from the bundle.
                    data.setClassLoader(getClassLoader());
                    updateTotleProgress(data.getFloat(EXTRA_TOTAL));
                    ProcessItem processItem = data.getParcelable(EXTRA_PROCESS_ITEM);

                    if (processItem != null) { //not null means that someone was downloading
                        float itemProgress = data.getFloat(EXTRA_PROGRESS);
                        Integer index = processItemToIndex.get(processItem);
                        if (index == null) {
                            logger.w("processItemToIndex doesn't contain key: " + processItem);
                        } else {
                            View channelListItem = downloadChannelList.getChildAt(index);
                            TextView buttonTv = (TextView) channelListItem.findViewById(R.id.button);
                            // A row counts as working unless its tag is exactly FALSE, so a
                            // missing tag also counts. Rows already finished, canceled or
                            // unfinished ignore late progress updates and keep their label.
                            if (!Boolean.FALSE.equals(buttonTv.getTag(R.id.process_item_working_tag))) { //work may be canceled
                                TextView processTv = (TextView) channelListItem.findViewById(R.id.progress);
                                processTv.setText(Utils.getPercentage(itemProgress) + "%");
                                // On completion the percentage is cleared, a tick is shown and the
                                // row stops working, so later updates for this item are ignored.
                                if (Utils.isComplete(itemProgress)) {
                                    processTv.setText(null);
                                    buttonTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tick, 0, 0, 0);
                                    buttonTv.setTag(R.id.process_item_working_tag, false);
                                }
                            }
                        }
                    }
                } else if (msg.what == R.id.offline_download_msg_unfinished) {
                    Bundle data = msg.getData();
                    data.setClassLoader(getClassLoader());
                    final ProcessItem processItem = data.getParcelable(EXTRA_PROCESS_ITEM);
                    // For an unfinished item, the overall total is refreshed only if its row was
                    // still working.
                    Integer index = processItemToIndex.get(processItem);
                    if (index == null) {
                        logger.w("processItemToIndex doesn't contain key: " + processItem);
                    } else {
                        View channelListItem = downloadChannelList.getChildAt(index);
                        TextView buttonTv = (TextView) channelListItem.findViewById(R.id.button);
                        if (!Boolean.FALSE.equals(buttonTv.getTag(R.id.process_item_working_tag))) { //work may be canceled
                            updateTotleProgress(data.getFloat(EXTRA_TOTAL));
                            buttonTv.setTag(R.id.process_item_working_tag, false);
                            buttonTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            buttonTv.setText(R.string.unfinished);
                        }
                    }
                } else if (msg.what == R.id.offline_download_msg_sync) {
                    // Any local item that the service lists as neither downloading, canceled nor
                    // unfinished is treated as finished. Example: local items A, B, C, D with
                    // downloading [A], canceled [B] and unfinished [] gives finished [C, D], which
                    // get ticks, while B is labelled canceled and A is left unchanged. removeAll
                    // matches items through ProcessItem equality.
                    Bundle data = msg.getData();
                    data.setClassLoader(getClassLoader());
                    List<ProcessItem> downloadingProcessItems = data.getParcelableArrayList(BaseOfflineDownloadService.EXTRA_PROCESS_ITEMS);
                    List<ProcessItem> canceledProcessItems = data.getParcelableArrayList(EXTRA_CANCELED_PROCESS_ITEMS);
                    List<ProcessItem> unfinishedProcessItems = data.getParcelableArrayList(EXTRA_UNFINISHED_PROCESS_ITEMS);
                    List<ProcessItem> finishedProcessItems = new ArrayList<ProcessItem>(processItemToIndex.keySet());
                    finishedProcessItems.removeAll(downloadingProcessItems);
                    finishedProcessItems.removeAll(canceledProcessItems);
                    finishedProcessItems.removeAll(unfinishedProcessItems);
                    updateItemBtnStates(finishedProcessItems, R.drawable.ic_tick, 0);
                    updateItemBtnStates(canceledProcessItems, 0, R.string.canceled);
                    updateItemBtnStates(unfinishedProcessItems, 0, R.string.unfinished);
                    updateTotleProgress(data.getFloat(EXTRA_TOTAL));
                } else if (msg.what == R.id.offline_download_msg_start_timing_download) {
                    // A false tag means downloads are stopped; a download started by the service's
                    // timer switches the button to stop and marks every row working again. A null
                    // tag, before the button was first set, is ignored.
                    Boolean flag = (Boolean) button.getTag();
                    if (flag != null && !flag) {
                        setStartButton(true);
                        updateProcessItemStates(false);
                    }
                } else {
                    super.handleMessage(msg);
                }
            }
        });
        
    }

    /**
     * Marks each listed row as not working, sets its left drawable (0 removes it) and sets the
     * text only when textResId is non-zero. Items absent from the map are logged and skipped.
     */
    private void updateItemBtnStates(List<ProcessItem> processItems, int btnBgResId, int textResId) {
        for (ProcessItem processItem : processItems) {
            Integer index = processItemToIndex.get(processItem);
            if (index == null) {
                logger.w(processItem + " has been removed from user subscriptions.");
                continue;
            }
            View channelListItem = downloadChannelList.getChildAt(index);
            TextView buttonText = (TextView) channelListItem.findViewById(R.id.button);
            buttonText.setTag(R.id.process_item_working_tag, false);
            buttonText.setCompoundDrawablesWithIntrinsicBounds(btnBgResId, 0, 0, 0);
            if (textResId != 0) {
                buttonText.setText(textResId);
            }
        }
    }

    /**
     * The current row count, which is also the child index the next appended row will get.
     */
    protected int getCurrentDownloadChannelCount() {
        return downloadChannelList.getChildCount();
    }
    protected abstract void initTopBar();
    protected abstract void initDownloadList(Map<ProcessItem,Boolean> processItemToDownloadState, List<T> channels);
    
    /**
     * Uses the first entry of the extra_undeletable_filenames array as the file name and
     * deserializes it with the subclass's type reference; read errors propagate to the task's
     * call().
     */
    protected List<T> getDownloadChannels() throws Exception{
        return fileHelper.read(getResources().getStringArray(R.array.extra_undeletable_filenames)[0], getChannelsTypeRef());
    };
    protected abstract Intent createDownloadServiceIntent();
    protected abstract TypeReference<List<T>> getChannelsTypeRef();
    
    
    
    /**
     * The row is inflated without attaching and then appended by addView, so position must equal
     * its child index, that is, the row count before the call. Otherwise the handler, onCancel and
     * updateProcessItemStates reach the wrong row or none. The row button holds the item and a
     * working=true tag, which onCancel and the message handling read.
     */
    protected void addItem(int position, final ProcessItem processItem, int bgResId) {
        final View view = inflater.inflate(R.layout.progress_view_item, downloadChannelList, false);
        view.setBackgroundResource(bgResId);
        int paddingPx = getResources().getDimensionPixelSize(R.dimen.more_bg_item_padding);
        view.setPadding(paddingPx, paddingPx, 0, paddingPx);
        ((TextView) view.findViewById(R.id.title)).setText(processItem.getName());
        View closeBtn = view.findViewById(R.id.button);
        closeBtn.setTag(R.id.process_item_tag, processItem);
        closeBtn.setTag(R.id.process_item_working_tag, true);
        downloadChannelList.addView(view);
        processItemToIndex.put(processItem, position);
        // When day mode is off, the discard icon is swapped for its night variant and the title
        // and button text use the night colour.
        if (!imageLoader.isDayMode()) {
            Utils.updateCompoundDrawablesWithIntrinsicBounds((TextView) view.findViewById(R.id.button)
                    , R.drawable.ic_discard, R.drawable.ic_discard_night, 0, 0, 0, 0, 0, 0, SkinMode.NIGHT);
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setTextColor(getResources().getColor(R.color.color_4));
            TextView itemButton = (TextView) view.findViewById(R.id.button);
            itemButton.setTextColor(getResources().getColor(R.color.color_4));
        }
    }

    /**
     * Shows the overall progress as a percentage; once Utils.isComplete reports done, the main
     * button returns to its start state.
     */
    private void updateTotleProgress(float totle) {
        progress.setText(Utils.getPercentage(totle) + "%");
        if (Utils.isComplete(totle)) {
            setStartButton(false);
        }
    }
    
    /**
     * Sets replyTo so the service can answer this activity; if the service is not bound the
     * message is dropped, and a RemoteException is only logged.
     */
    private void sendMsgToService(Message msg) {
        if (serviceMessenger != null) {
            try {
                msg.replyTo = incomingMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                logger.e(e);
            }
        }
    }
    
    @Override
	public void updateSkins(SkinMode skinMode) {
    	// Applies the night background and text colours to the container, the progress panel, the
    	// title and the main button; skinMode is not read.
    	Resources res = getResources();
    	findViewById(R.id.container).setBackgroundResource(R.color.color_6);
    	Utils.updateViewBackgroundResource(findViewById(R.id.layout_download_progress),R.drawable.round_corner_item_single_bg_night);
    	((TextView)findViewById(R.id.title)).setTextColor(res.getColor(R.color.color_4));
    	button.setTextColor(res.getColor(R.color.color_4));
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On an OK result the service is told to stop, the rows and the index map are cleared
        // together, and the list is reloaded with restartService true. The service is then
        // restarted with the new items instead of being bound a second time.
        if (resultCode == RESULT_OK) {
            sendMsgToService(Message.obtain(null, R.id.offline_download_msg_stop_downloading));
            downloadChannelList.removeAllViews();
            processItemToIndex.clear();
            addProcessItemsTask.execute(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters while serviceMessenger may still be set, then unbinds only if onSuccess ever
        // created the connection.
        sendMsgToService(Message.obtain(null, R.id.offline_download_msg_unregister_client));
        if (connection != null) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    public void onCancel(View view) {
        // Acts only while bound and only on a row still working. The row is marked canceled
        // locally before the service is asked to cancel that item, so progress messages still in
        // flight for it are ignored.
        if (serviceMessenger != null && !Boolean.FALSE.equals(view.getTag(R.id.process_item_working_tag))) {
            ProcessItem processItem = (ProcessItem) view.getTag(R.id.process_item_tag);
            view.setTag(R.id.process_item_working_tag, false);
            View parent = downloadChannelList.getChildAt(processItemToIndex.get(processItem));
            ((TextView) parent.findViewById(R.id.progress)).setText(null);
            ((TextView) view).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            ((TextView) view).setText(R.string.canceled);
            Message msg = Message.obtain(null, R.id.offline_download_msg_cancel_subscription);
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_PROCESS_ITEM, processItem);
            msg.setData(data);
            sendMsgToService(msg);
        }
    }
    
    public void startOrStopDownload(View btn) {
        // The tag is true while downloading and false when stopped; a null tag, before the button
        // was first set, makes the click do nothing.
        Boolean preStarted = (Boolean)btn.getTag();
        if (preStarted != null) {
            if (preStarted) {
                sendMsgToService(Message.obtain(null, R.id.offline_download_msg_stop_downloading));
                setStartButton(false);
            } else {
                // With no items there is nothing to send, so the button keeps its stopped state.
                if (processItemToIndex.keySet().isEmpty()) {
                    return; 
                }
                Message msg = Message.obtain(null, R.id.offline_download_msg_start_to_download);
                Bundle data = new Bundle();
                data.putParcelableArrayList(BaseOfflineDownloadService.EXTRA_PROCESS_ITEMS, new ArrayList<ProcessItem>(processItemToIndex.keySet()));
                msg.setData(data);
                sendMsgToService(msg);
                setStartButton(true);
            }
            // Starting resets the shown overall progress to 0%.
            if (!preStarted) {
                updateTotleProgress(0);
            }
            // Stopping labels the rows still working as canceled; starting resets every row to the
            // discard icon and marks it working.
            updateProcessItemStates(preStarted);
        }
    }
    
    /**
     * true shows the stop text and the state-2 background; the Boolean tag mirrors this for
     * startOrStopDownload and the timing message.
     */
    private void setStartButton(boolean enable) {
        button.setText(enable ? R.string.stop_downlaoding : R.string.start_to_downlaod);
        button.setBackgroundResource(enable ? R.drawable.ic_btn_state_2_bg : R.drawable.ic_btn_state_1_bg);
        button.setTag(enable);
    }
    
    private void updateProcessItemStates(boolean preStarted) {
        // When stopping, only rows still working are relabelled canceled, while finished, canceled
        // and unfinished rows keep their labels. When starting, every row is cleared. In both
        // cases every row's working tag ends as the opposite of preStarted.
        for (Map.Entry<ProcessItem, Integer> e : processItemToIndex.entrySet()) {
            View parent = downloadChannelList.getChildAt(e.getValue());
            TextView processTv = (TextView) parent.findViewById(R.id.progress);
            TextView buttonTv = (TextView) parent.findViewById(R.id.button);
            if (preStarted) {
                if (Boolean.TRUE.equals(buttonTv.getTag(R.id.process_item_working_tag))) {
                    processTv.setText(null);
                    buttonTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    buttonTv.setText(R.string.canceled);
                }
            } else {
                processTv.setText(null);
                buttonTv.setText(null);
                buttonTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_discard, 0, 0, 0);  
            }
            buttonTv.setTag(R.id.process_item_working_tag, !preStarted);
        }
    }
    
    
    private class AddProcessItemsTask extends ProgressAsyncTask<List<T>> {
        /**
         * Saved per-item enabled flags from preferences, keyed by the item built from each
         * channel, with an empty map as the default.
         */
        private Map<ProcessItem, Boolean> processItemToDownloadState;
        private boolean restartService;
        
        protected AddProcessItemsTask(Context context) {
            super(context);
        }

        @Override
        public List<T> call() throws Exception {
            List<T> downloadChannels = getDownloadChannels();
            processItemToDownloadState = prefHelper.get(new TypeReference<Map<ProcessItem, Boolean>>(){}, BaseOfflineDownloadSettingActivity.DOWNLOAD_CHANNEL_STATE, new HashMap<ProcessItem, Boolean>());
            for (Iterator<T> iter = downloadChannels.iterator(); iter.hasNext();) {
                // Only items saved as FALSE are removed; an item missing from the map gives null
                // and is kept. Example: with saved {A: false, B: true}, channels A, B, C become B,
                // C.
                if (Boolean.FALSE.equals(processItemToDownloadState.get(create(iter.next())))) {
                    iter.remove();
                }
            }
            return downloadChannels;
        }

        @Override
        protected void onSuccess(List<T> channels) throws Exception {
            // The subclass builds the rows; with no rows the overall progress is shown as 0%.
            initDownloadList(processItemToDownloadState, channels);
            if (processItemToIndex.keySet().isEmpty()) {
                updateTotleProgress(0);
            }
            // The first load binds to the service; once connected, this activity registers as a
            // client. The button then shows stop when items exist, because the service is started
            // with those items below.
            if (!restartService) {
                connection = new ServiceConnection() {
                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        serviceMessenger = null;
                        
                    }
                    
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        serviceMessenger = new Messenger(service);
                        sendMsgToService(Message.obtain(null, R.id.offline_download_msg_register_client));
                        setStartButton(!processItemToIndex.keySet().isEmpty());
                    }
                };
                bindService(createDownloadServiceIntent(), connection, Context.BIND_AUTO_CREATE);
            } else {
                setStartButton(!processItemToIndex.keySet().isEmpty());
            }
            // In both cases the service is started with the current item list, and a reload also
            // adds the restartService extra.
            Intent intent = createDownloadServiceIntent();
            intent.putParcelableArrayListExtra(BaseOfflineDownloadService.EXTRA_PROCESS_ITEMS, new ArrayList<ProcessItem>(processItemToIndex.keySet()));
            if (restartService) {
                intent.putExtra("restartService", true);
            }
            startService(intent);
        }
        
        @Override
        protected void processOwnException(Exception e) throws RuntimeException {
            // Any failure while loading only shows a short error toast.
            contextToast.show(R.string.toast_load_error, Toast.LENGTH_SHORT);
        }
        
        public void execute(boolean restartService) {
            // The flag is stored before execute so that call and onSuccess read the right value.
            this.restartService = restartService;
            execute();
        }
    }

}
