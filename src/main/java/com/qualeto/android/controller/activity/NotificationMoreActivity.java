/*
 * Supplies the title and the load task for the base notification-list screen. The task is told to
 * skip follow and join notification types.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.adapter.NotificationMoreListAdapter;
import com.qualeto.android.controller.task.LoadNotificationsTask;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileNotification.MobileNotificationType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class NotificationMoreActivity extends BaseNotificationMoreActivity {
    @Inject
    private TopBar topBar;

    @Override
    protected void initTopBar() {
        topBar.setTitle(getString(R.string.all));
    }

    @Override
    protected LoadNotificationsTask createLoadTask(NotificationMoreListAdapter adapter) {
        // Five types are passed as the set to skip: FOLLOW and the four join types (app following,
        // invitee, email contact, mobile contact). The task also gets the adapter that the base
        // class hands in.
        Set<MobileNotificationType> skippedNotificationTypes = new HashSet<MobileNotificationType>(
                Arrays.asList(MobileNotificationType.FOLLOW,
                        MobileNotificationType.APP_FOLLOWING_JOIN, MobileNotificationType.INVITEE_JOIN,
                        MobileNotificationType.EMAIL_CONTACT_JOIN, MobileNotificationType.MOBILE_CONTACT_JOIN));
        return new LoadNotificationsTask(this, adapter, skippedNotificationTypes);
    }
}
