/*
 * Adjusts the base notification-settings screen: it sets the title, hides the friend-join push
 * option and gives the comment-liked option the bottom rounded-corner background.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.view.TopBar;

public class NotificationSettingActivity extends BaseNotificationSettingActivity {
    @Inject
    private TopBar topBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With the friend-join row hidden, the comment-liked row gets the below-style background
        // to become the group's last visible item.
        pushNotificationFriendJoin.setVisibility(View.GONE);
        pushNotificationCommentLiked
                .setBackgroundResource(com.qualeto.android.SITE.app_aC9ER2Nl.R.drawable.round_corner_item_below_bg);
    }

    @Override
    protected void initTopBar() {
        topBar.setTitle(getResources().getString(R.string.notification_setting_text));
    }
}
