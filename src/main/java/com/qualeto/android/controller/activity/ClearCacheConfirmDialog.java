/*
 * Confirmation dialog for clearing the cache; confirming starts a ClearCacheProgressTask, which
 * keeps this dialog so it can reach the owning SettingsActivity.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;

import com.qualeto.android.view.MessageDialog;

class ClearCacheConfirmDialog extends MessageDialog.ConfirmDialogBuilder {
    final SettingsActivity activity;

    ClearCacheConfirmDialog(final SettingsActivity activity, final Context context, final int msg) {
        super(context, msg);
        this.activity = activity;
    }

    @Override
    protected void onConfirm() {
        new ClearCacheProgressTask(this, this.context).execute();
    }
}
