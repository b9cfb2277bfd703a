/*
 * Builds the offline-download settings list, with the main item first, then every channel, each
 * with a background chosen by position. It also works out which items to download, stopping once
 * the list reaches MAX_DOWNLOAD_CHANNEL.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.TopBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadSettingActivity extends BaseOfflineDownloadSettingActivity<ChannelItem> {
    /**
     * Built from ChannelItem.MAIN's id and name, and used by this class and
     * OfflineDownloadActivity to look up the main item in the download-state map.
     */
    public static final ProcessItem MAIN = new ProcessItem(ChannelItem.MAIN.getId(), ChannelItem.MAIN.getName());
    @Inject
    private TopBar topBar;
    @Inject
    private UserService userService;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.offline_download_settings));
    }

    @Override
    protected void initChannelList(List<ChannelItem> channels) {
        // MAIN is always listed here whatever its state. It gets the single background with no
        // channels, otherwise the top one; the last channel gets the bottom background and the
        // rest the middle one.
        addItem(MAIN, channels.size() == 0 ? R.drawable.round_corner_item_single_bg : R.drawable.round_corner_item_above_bg);
        for (int i = 0; i < channels.size(); i++) {
            addItem(create(channels.get(i)),
                    i == channels.size() - 1 ? R.drawable.round_corner_item_below_bg : R.drawable.round_corner_item_middle_bg);
        }
    }

    @Override
    protected ArrayList<ProcessItem> processItems(Map<ProcessItem, Boolean> processItemToDownloadState,
                                                  List<ChannelItem> channels) {
        ArrayList<ProcessItem> processItems = new ArrayList<ProcessItem>();
        // A missing map entry counts as enabled; only an explicit FALSE leaves MAIN out.
        if (!Boolean.FALSE.equals(processItemToDownloadState.get(MAIN))) {
            processItems.add(MAIN);
        }
        for (ChannelItem channel : channels) {
            processItems.add(create(channel));
            // The size check comes after each add and counts MAIN too, so with MAIN enabled one
            // fewer channel fits before the loop stops.
            if (processItems.size() >= MAX_DOWNLOAD_CHANNEL) {
                break;
            }
        }
        return processItems;
    }

    @Override
    protected TypeReference<List<ChannelItem>> getChannelsTypeRef() {
        return new TypeReference<List<ChannelItem>>() {
        };
    }

    @Override
    protected ProcessItem create(ChannelItem channel) {
        return new ProcessItem(channel.getId(), channel.getName());
    }

    @Override
    protected Intent createDownloadServiceIntent() {
        Intent intent = new Intent(this, OfflineDownloadService.class);
        // The service gets the app's notification icon resource as an extra.
        intent.putExtra(OfflineDownloadService.EXTRA_IC_RES_ID, R.drawable.ic_notification);
        return intent;
    }
}
