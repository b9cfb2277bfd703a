/*
 * Saves read-article ids, then logs out through the confirm dialog's SettingsActivity.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;

import com.qualeto.android.controller.task.SaveReadItemIdsTask;
import com.qualeto.android.model.helper.FileHelper;

class LogoutSaveReadIdsTask extends SaveReadItemIdsTask {
    final LogoutConfirmDialog dialog;

    LogoutSaveReadIdsTask(final LogoutConfirmDialog dialog, final Context context, final FileHelper fileHelper) {
        super(context, fileHelper);
        this.dialog = dialog;
    }

    @Override
    protected void onFinally() throws RuntimeException {
        super.onFinally();
        // Runs in onFinally, so logout happens whether or not the save succeeded.
        dialog.activity.doLogout(dialog.activity);
    }
}
