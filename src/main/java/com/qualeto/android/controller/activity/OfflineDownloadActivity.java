/*
 * Fills the base offline-download screen with the main item and the channel items. Each item gets
 * a rounded-corner background chosen by its position, and the download service intent carries the
 * notification icon. The top bar's settings button opens OfflineDownloadSettingActivity for a
 * result.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.service.UserService;
import com.qualeto.android.service.OfflineDownloadService;
import com.qualeto.android.view.TopBar;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class OfflineDownloadActivity extends BaseOfflineDownloadActivity<ChannelItem> {
    @Inject
    private TopBar topBar;
    @Inject
    private UserService userService;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.offline_download));
        topBar.addRightButton(getString(R.string.settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(OfflineDownloadActivity.this, OfflineDownloadSettingActivity.class),
                                       0);
            }
        });
    }

    @Override
    protected void initDownloadList(Map<ProcessItem, Boolean> processItemToDownloadState, List<ChannelItem> channels) {
        int offset = 0;
        // MAIN is listed unless its state is explicitly FALSE, so a missing map entry counts as
        // enabled. Adding it moves offset to 1, which shifts every channel down one position. MAIN
        // gets the single background when there are no channels, otherwise the top one.
        if (!Boolean.FALSE.equals(processItemToDownloadState.get(OfflineDownloadSettingActivity.MAIN))) {
            addItem(offset++, OfflineDownloadSettingActivity.MAIN,
                    channels.size() > 0 ? R.drawable.round_corner_item_above_bg : R.drawable.round_corner_item_single_bg);
        }
        // At most 30 channels are offered for download
        for (int i = 0; i < channels.size() && getCurrentDownloadChannelCount() < BaseOfflineDownloadSettingActivity.MAX_DOWNLOAD_CHANNEL; i++) {
            // A channel row is last when it is the final channel, or when
            // getCurrentDownloadChannelCount plus one reaches MAX_DOWNLOAD_CHANNEL.
            boolean isLast =
                    i == channels.size() - 1 || getCurrentDownloadChannelCount() + 1 == BaseOfflineDownloadSettingActivity.MAX_DOWNLOAD_CHANNEL;
            // The first row overall (MAIN absent and i == 0) gets the single background if it is
            // also last, otherwise the top one. Other rows get the bottom background if last,
            // otherwise the middle one. Example: MAIN plus 2 channels gives MAIN top, channel 0
            // middle, channel 1 bottom.
            int bgRes = offset == 0 && i == 0 ?
                    (isLast ? R.drawable.round_corner_item_single_bg : R.drawable.round_corner_item_above_bg) :
                    isLast ? R.drawable.round_corner_item_below_bg : R.drawable.round_corner_item_middle_bg;
            // Position i + offset places channels after MAIN when MAIN is shown.
            addItem(i + offset, create(channels.get(i)), bgRes);
        }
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
