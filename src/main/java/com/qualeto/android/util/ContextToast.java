/*
 * Shows a centered toast tied to the lifecycle of one context, since RoboGuice creates one
 * instance per context and the observer methods react to that context's resume, pause and destroy
 * events. One Toast is built on first use and then reused, and later calls only swap its text.
 * Pause cancels any showing toast and blocks further shows until the next resume, unless the
 * context is the Application. Destroy drops the toasts and the context, so show then does nothing.
 */
package com.qualeto.android.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;

import roboguice.activity.event.OnDestroyEvent;
import roboguice.activity.event.OnPauseEvent;
import roboguice.activity.event.OnResumeEvent;
import roboguice.event.Observes;
import roboguice.inject.ContextSingleton;

@ContextSingleton
public class ContextToast {

    private Context context;
    /**
     * Starts false, so show works before the first resume event arrives.
     */
    private boolean contextDisabled;
    private Toast centerToast;
    private Toast topBarToast;

    @Inject
    public ContextToast(Context context) {
        this.context = context;
    }

    void enable(@Observes OnResumeEvent event) {
        contextDisabled = false;
    }

    public void show(int msgResId, int duration) {
        if (context != null) {
            show(context.getString(msgResId), duration);
        }
    }

    /**
     * The first call builds the Toast and its TextView, and later calls reuse them, so the cast
     * below relies on the view still being that TextView.
     */
    public void show(String msg, int duration) {
        //we can always show with application context
        if (context != null && (context instanceof Application || !contextDisabled)) {
            if (centerToast != null) {
                ((TextView) centerToast.getView()).setText(msg);
            } else {
                centerToast = new Toast(context);
                TextView tv = new TextView(context);
                tv.setBackgroundResource(R.drawable.common_dialog_bg);
                tv.setGravity(Gravity.CENTER_VERTICAL);
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                tv.setText(msg);
                centerToast.setView(tv);
                centerToast.setGravity(Gravity.CENTER, 0, 0);
            }
            centerToast.setDuration(duration);
            centerToast.show();
        }
    }

    void disable(@Observes OnPauseEvent event) {
        //to destroy the toast when pause current context, 
        //avoid BadTokenException in case the context is disabled

        if (centerToast != null) {
            centerToast.cancel();
        }
        if (topBarToast != null) {
            topBarToast.cancel();
        }
        contextDisabled = true;
    }

    void destroy(@Observes OnDestroyEvent event) {
        if (centerToast != null) {
            centerToast = null;
        }
        if (topBarToast != null) {
            topBarToast = null;
        }
        context = null;
    }

}
