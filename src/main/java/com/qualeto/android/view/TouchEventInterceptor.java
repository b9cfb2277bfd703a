/*
 * Decides for each MotionEvent whether a touch should be intercepted.
 */
package com.qualeto.android.view;

import android.view.MotionEvent;

public interface TouchEventInterceptor {
    public boolean shouldIntercept(MotionEvent ev);
}
