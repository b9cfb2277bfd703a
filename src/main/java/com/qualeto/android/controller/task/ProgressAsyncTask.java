/*
 * Base for tasks that show a progress dialog from onPreExecute until onFinally. Each instance
 * registers with the EventManager for OnDestroyEvent, and on that event it cancels itself and
 * dismisses the dialog. Subclasses that override onPreExecute or onFinally must call super to keep
 * the dialog shown and dismissed.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.view.ProgressingDialog;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.event.EventListener;
import roboguice.event.EventManager;

public abstract class ProgressAsyncTask<T> extends QualetoAsyncTask<T> implements
        EventListener<OnDestroyEvent> {

    private ProgressingDialog progressDialog;

    @Inject
    private EventManager eventManager;

    protected ProgressAsyncTask(Context context) {
        // Delegates with text resource 0, which also registers the observer, then replaces the
        // dialog with one built from the context alone.
        this(context, 0);
        progressDialog = new ProgressingDialog(context);
    }

    protected ProgressAsyncTask(Context context, int progressingTextRes) {
        super(context);
        progressDialog = new ProgressingDialog(context, progressingTextRes);
        // Registering in the constructor ties every instance to the owner's destroy event.
        eventManager.registerObserver(OnDestroyEvent.class, this);
    }

    @Override
    protected void onPreExecute() throws Exception {
        progressDialog.show();
    }

    @Override
    protected void onFinally() throws RuntimeException {
        progressDialog.dismiss();
    }

    @Override
    protected void onInterrupted(Exception e) {
        // An interruption is only logged, never shown to the user.
        logger.w("Ignore interrupted");
    }

    @Override
    public void onEvent(OnDestroyEvent event) {
        logger.d("Killing background thread " + this);
        try {
            // An UnsupportedOperationException from cancel is ignored so the dialog is still
            // dismissed.
            cancel(true);
        } catch (UnsupportedOperationException e) {
        }
        progressDialog.dismiss();
    }
}
