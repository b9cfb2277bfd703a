/*
 * Logout confirmation: on confirm it stops the offline download service, clears unread
 * notification counts and then logs out through SettingsActivity.doLogout. When MainActivity is
 * available with read ids, logout waits until LogoutSaveReadIdsTask has saved them; otherwise
 * doLogout is called at once.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.MessageDialog;

import java.util.LinkedHashSet;
import java.util.Map;

class LogoutConfirmDialog extends MessageDialog.ConfirmDialogBuilder {
    final SettingsActivity activity;

    LogoutConfirmDialog(final SettingsActivity activity, final Context context, final int msg) {
        super(context, msg);
        this.activity = activity;
    }

    @Override
    protected void onConfirm() {
        // The service is addressed by an intent built from the component string resource.
        activity.stopService(Utils.createIntent(activity, R.string.uri_offline_download_service_component, null));
        // clear unread notification counts
        final MainApplication mainApplication = (MainApplication) activity.getApplication();
        mainApplication.getUnreadNotificationCount().clear();
        // save article read ids before logging out
        final MainActivity mainActivity = (MainActivity) activity.activityService.getMainActivity();
        if (mainActivity != null) {
            final Map<String, LinkedHashSet<String>> allArticleReadIds = mainActivity.getArticleReadIds();
            if (allArticleReadIds != null) {
                // This task calls doLogout from its onFinally, so logout is not called again here.
                new LogoutSaveReadIdsTask(this, context, activity.fileHelper).execute(allArticleReadIds);
            } else {
                activity.doLogout(context);
            }
        } else {
            activity.doLogout(context);
        }
    }
}
