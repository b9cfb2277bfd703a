/*
 * Sends an exception silently through ACRA with extra key/value pairs attached as custom data. The
 * pairs are added before the report and the same keys are removed in onFinally, so they do not
 * stay on later reports. Failures while sending are only logged.
 */
package com.qualeto.android.controller.task;

import com.qualeto.android.util.Logger;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.acra.ACRA;

import roboguice.util.SafeAsyncTask;

public class SendCustomReportTask extends SafeAsyncTask<Void> {

    private static final Logger logger = new Logger(SendCustomReportTask.class);

    private Map<String, Object> dataMap;

    private Exception e;

    @Override
    protected void onPreExecute() throws Exception {
        for (Entry<String, Object> e : dataMap.entrySet()) {
            ACRA.getErrorReporter().putCustomData(e.getKey(), e.getValue().toString());
        }
    }

    @Override
    public Void call() throws Exception {
        ACRA.getErrorReporter().handleSilentException(e);
        return null;
    }

    @Override
    protected void onFinally() throws RuntimeException {
        Set<String> keys = dataMap.keySet();
        for (String key : keys) {
            ACRA.getErrorReporter().removeCustomData(key);
        }
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        logger.e(e);
    }

    public void execute(Map<String, Object> dataMap, Exception e, Thread currentThread) {
        this.dataMap = dataMap;
        this.e = e;
        // Replaces the exception's stack trace with the given thread's current stack, so the
        // report shows where that thread was at this call.
        e.setStackTrace(currentThread.getStackTrace());
        super.execute();
    }
}
