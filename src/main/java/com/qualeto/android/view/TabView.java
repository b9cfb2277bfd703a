/*
 * A FrameLayout tab that keeps its construction-time index and caps its width. It is measured
 * normally first, and if maxTabWidth is positive and exceeded, it is measured again at exactly
 * maxTabWidth. Example: max 200 and natural width 260 give 200; a max of 0 means no cap.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.qualeto.android.commons.R;

public class TabView extends FrameLayout {

    private int index;
    private int maxTabWidth;

    public TabView(Context context, int index, int maxTabWidth) {
        super(context, null, R.attr.vpiTabPageIndicatorStyle);
        this.index = index;
        this.maxTabWidth = maxTabWidth;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Re-measure if we went beyond our maximum size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (maxTabWidth > 0 && getMeasuredWidth() > maxTabWidth) {
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    public int getIndex() {
        return index;
    }
}
