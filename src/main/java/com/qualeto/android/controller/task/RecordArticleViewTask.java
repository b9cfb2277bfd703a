/*
 * Posts a "VIEWED" record for one item id without reading a response. Failures are only logged:
 * network errors as a warning and everything else as an error, never shown to the user.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;

import java.util.HashMap;
import java.util.Map;

import roboguice.util.SafeAsyncTask;

public class RecordArticleViewTask extends SafeAsyncTask<Void> {

    private String itemId;

    private Context context;

    private HttpHelper httpHelper;

    private final Logger logger = new Logger(RecordArticleViewTask.class);

    public RecordArticleViewTask(Context context, HttpHelper httpHelper) {
        this.context = context;
        this.httpHelper =httpHelper;
    }

    @Override
    public Void call() throws Exception {
        Map<String, Object> httpParams = new HashMap<String, Object>();
        httpParams.put("id", itemId);
        httpParams.put("action", "VIEWED");
        httpHelper.postNoResponse("record", httpParams);
        return null;
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        if (e instanceof HttpHelper.NetworkErrorException) {
            logger.w(context.getString(R.string.network_error));
        } else {
            logger.e(e);
        }
    }

    /**
     * The id is stored in a field first because call reads it later on the background thread.
     */
    public void execute(String itemId) {
        this.itemId = itemId;
        // The cast selects SafeAsyncTask's execute(StackTraceElement[]) overload; a bare null
        // would be ambiguous with execute(String).
        execute((StackTraceElement[]) null);
    }
}
