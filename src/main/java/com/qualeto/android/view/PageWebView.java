/*
 * A WebView that tells a listener when scrolling reaches the bottom of the page. The check runs on
 * every scroll change, so the listener fires again for each scroll event while the bottom is in
 * view.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.webkit.WebView;

/**
 * 可以到达底部事件的webview
 */
public class PageWebView extends WebView {

    private OnReachBottomListener reachBottomListener;
    private float density;

    public PageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;
    }

    public void setReachBottomListener(OnReachBottomListener reachBottomListener) {
        this.reachBottomListener = reachBottomListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // getContentHeight is in CSS pixels while the height and scroll offset t are in screen
        // pixels, so their sum is divided by density. With density 2, height 800 and t 1200 this
        // gives 1000, which fires once the content height is 1000 or less.
        if (reachBottomListener != null && getContentHeight() <= (getHeight() + t) / density) {
            reachBottomListener.onReach();
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public interface OnReachBottomListener {
        public void onReach();
    }
}
