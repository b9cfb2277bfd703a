/*
 * Writes, per key, the ids of read items to the file named by a string resource, keeping at most
 * the 250 most recently added ids per key. When started with an Activity context, it shows a
 * progress dialog during the write. The dialog is dismissed in onFinally, whatever the outcome.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.view.ProgressingDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import roboguice.util.SafeAsyncTask;

public class SaveReadItemIdsTask extends SafeAsyncTask<Void> {

    private Context context;

    private static final int MAX_CACHE_ARTICLE_READ_ITEM_NUM = 250;

    private FileHelper fileHelper;

    private Map<String, LinkedHashSet<String>> ids;

    private ProgressingDialog progressingDialog;

    public SaveReadItemIdsTask(Context context, FileHelper fileHelper) {
        this.context = context;
        this.fileHelper = fileHelper;
    }

    @Override
    public Void call() throws Exception {
        Map<String, Collection<String>> dest = new HashMap<String, Collection<String>>();
        for (Entry<String, LinkedHashSet<String>> entry : ids.entrySet()) {
            // A LinkedHashSet keeps insertion order, so the newest ids sit at the end of the list.
            // With 300 ids, subList(50, 300) keeps the last 250, and sets at or under the limit
            // are stored as they are.
            if (entry.getValue().size() > MAX_CACHE_ARTICLE_READ_ITEM_NUM) {
                List<String> list = new ArrayList<String>(entry.getValue());
                dest.put(entry.getKey(), list.subList(entry.getValue().size() - MAX_CACHE_ARTICLE_READ_ITEM_NUM, list.size()));
            } else {
                dest.put(entry.getKey(), entry.getValue());
            }
        }
        fileHelper.safeWrite(dest, context.getResources().getString(R.string.path_article_read_ids_filename));
        return null;
    }

    @Override
    protected void onFinally() throws RuntimeException {
        if (progressingDialog != null && progressingDialog.isShowing()) {
            progressingDialog.dismiss();
        }
        // Releases the context once the task has ended, on success or failure.
        context = null;
    }

    public void execute(Map<String, LinkedHashSet<String>> ids) {
        // A null map starts nothing. The dialog is created only for an Activity context, reused on
        // later calls, and shown only if it is not already visible.
        if (ids != null) {
            this.ids = ids;
            if (context instanceof Activity) {
                if (progressingDialog == null) {
                    progressingDialog = new ProgressingDialog(context, R.string.saving_read_items_info);
                }
            }

            if (progressingDialog != null && !progressingDialog.isShowing()) {
                progressingDialog.show();
            }
            super.execute();
        }
    }
}
