/*
 * Turns a fast, mostly horizontal fling into onFlingRight or onFlingLeft. onDown resets tracking.
 * Each onScroll abandons the gesture once the horizontal direction reverses or the motion turns
 * mostly vertical, and onFling acts only if the gesture survived. Subclasses must supply
 * onFlingRight, while onFlingLeft defaults to doing nothing.
 */
package com.qualeto.android.controller.detector;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class ActivitySwitchListener extends GestureDetector.SimpleOnGestureListener {
    private boolean isScrolling;

    private float scrollDistanceX;

    private int velocityHorizontalSlop;

    private float touchSlop;

    public ActivitySwitchListener(Context context) {
        // 50dp converted to pixels: the least horizontal travel between the down and up events.
        touchSlop = 50 * context.getResources().getDisplayMetrics().density;
        // Three times the system minimum fling velocity.
        velocityHorizontalSlop = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 3;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        isScrolling = true;
        scrollDistanceX = 0;

        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Vertical speed may be at most 0.75 of the horizontal speed. For example, velocityX 1000
        // allows at most 750 vertically.
        if (isScrolling && e1 != null && Math.abs(e2.getX() - e1.getX()) > touchSlop
                && Math.abs(velocityY) <= 0.75f * Math.abs(velocityX)
                && Math.abs(velocityX) > velocityHorizontalSlop) {
            return velocityX > 0 ? onFlingRight() : onFlingLeft();
        } else {
            return false;
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (isScrolling && scrollDistanceX != 0) {
            // Consecutive steps in the same direction have a positive product. A reversal or a
            // zero step gives <= 0 and stops the gesture until the next onDown.
            isScrolling = scrollDistanceX * distanceX > 0;
        }

        if (isScrolling) {
            isScrolling = 0.75f * Math.abs(distanceX) > Math.abs(distanceY);
        }

        scrollDistanceX = distanceX;

        return false;
    }

    protected boolean onFlingLeft() {
        return false;
    }

    protected abstract boolean onFlingRight();

}
