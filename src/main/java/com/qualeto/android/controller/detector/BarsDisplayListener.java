/*
 * Shows or hides the header and action bars as the user drags or flings vertically. Each onScroll
 * compares the finger's Y with the previous event's Y: a move down of more than 20dp shows the
 * bars, and a move up of that size hides them. Neither happens while isViewReachBoundary is true.
 * onFling does the same by velocity, and there a boundary always shows the bars. onDown and
 * onFling clear firstMotionEvent, so the next scroll anchors at the gesture's down event.
 */
package com.qualeto.android.controller.detector;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/***
 * This is a listener used to hide or show headerbar and actionbar
 */
public abstract class BarsDisplayListener extends GestureDetector.SimpleOnGestureListener {

    private MotionEvent firstMotionEvent;
    private float preMotionEventY;
    private float minFlingDistanceVertical;
    private float minVelocityVertical;

    public BarsDisplayListener(Context context) {
        minFlingDistanceVertical = 20 * context.getResources().getDisplayMetrics().density;//20dp的滑动距离当作向上或向下的滑动
        minVelocityVertical = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 16;//最小速度赋为16倍的默认最小速度
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // The first scroll after a reset seeds the previous Y from the down event. If e1 is null,
        // firstMotionEvent stays null and seeding is retried on the next event.
        if (firstMotionEvent == null) {
            firstMotionEvent = e1;
            if (e1 == null) {//有时候这个值会是null
                return false;
            }
            preMotionEventY = e1.getY();
        }

        boolean readchBoundary = isViewReachBoundary();
        if (!readchBoundary) {
            // Y grows downward, so a positive difference means the finger moved down.
            if (e2.getY() - preMotionEventY > minFlingDistanceVertical) {
                showBars();
            } else if (e2.getY() - preMotionEventY < -minFlingDistanceVertical) {
                hideBars();
            }
        }
        // A step with no vertical change clears the anchor, so the next scroll measures from e1
        // again rather than from the last event.
        if (e2.getY() - preMotionEventY == 0) {
            firstMotionEvent = null;
        }
        preMotionEventY = e2.getY();

        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean readchBoundary = isViewReachBoundary();
        if (readchBoundary) {
            showBars();
        } else if (velocityY > minVelocityVertical) {
            showBars();
        } else if (velocityY < -minVelocityVertical) {
            hideBars();
        }
        firstMotionEvent = null;

        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        firstMotionEvent = null;
        return super.onDown(e);
    }

    public abstract void showBars();

    public abstract void hideBars();

    public abstract boolean isViewReachBoundary();
}
