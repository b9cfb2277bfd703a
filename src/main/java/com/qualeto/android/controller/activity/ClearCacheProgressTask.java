/*
 * Runs the inherited ClearCacheTask work in the background, then empties MainActivity's
 * read-article id sets, and shows a progress dialog while it runs. It reaches the settings
 * activity through the confirm dialog: that activity's cache size task is cancelled first, and its
 * size label is reset on success.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.task.ClearCacheTask;
import com.qualeto.android.view.ProgressingDialog;

import java.util.LinkedHashSet;
import java.util.Map;

class ClearCacheProgressTask extends ClearCacheTask {
    final ClearCacheConfirmDialog dialog;
    private ProgressingDialog progressDialog;

    ClearCacheProgressTask(final ClearCacheConfirmDialog dialog, final Context context) {
        super(context);
        this.dialog = dialog;
        this.progressDialog = new ProgressingDialog(context, R.string.progressing_text_clear_cache);
    }

    @Override
    protected void onPreExecute() throws Exception {
        try {
            // Cancels the settings screen's size calculation before clearing begins; an
            // UnsupportedOperationException from cancel is ignored so the progress dialog still
            // shows.
            dialog.activity.updateCacheSizeTask.cancel(true);
        } catch (UnsupportedOperationException usex) {
            // ignore
        }
        progressDialog.show();
    }

    @Override
    public Void call() throws Exception {
        super.call();
        MainActivity mainActivity = (MainActivity) dialog.activity.activityService.getMainActivity();
        if (mainActivity != null) {
            Map<String, LinkedHashSet<String>> allArticleReadIds = mainActivity.getArticleReadIds();
            if (allArticleReadIds != null) {
                // Each channel's set is cleared in place, so the map and its channel keys remain.
                for (LinkedHashSet<String> channelReadIds : allArticleReadIds.values()) {
                    channelReadIds.clear();
                }
            }
        } else {
            SettingsActivity.logger.w("MainActivity does not cached in activityService");
        }
        return null;
    }

    @Override
    protected void onSuccess(final Void t) throws Exception {
        this.dialog.activity.cacheSize.setText("0KB");
    }

    @Override
    protected void onFinally() throws RuntimeException {
        this.progressDialog.dismiss();
    }
}
