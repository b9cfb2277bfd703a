/*
 * ListView that draws one extra header view over its rows, placed from the adapter's state for the
 * first visible position. The header is not a child of the list: onMeasure and onLayout measure
 * and place it by hand, configureHeaderView sets its offset and alpha and whether it shows, and
 * dispatchDraw draws it after the rows. Only an adapter implementing PinnedHeaderAdapter drives
 * it; with any other adapter configureHeaderView does nothing.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that keeps the header of the section on top pinned above the rows;
 * the next section's first row pushes it up. The adapter tells the header's
 * state per position and fills it in.
 */
public class PinnedHeaderListView extends ListView {
	/**
	 * These values match what the adapter's getPinnedHeaderState returns.
	 */
	private static final int PINNED_HEADER_GONE = 0;
	private static final int PINNED_HEADER_VISIBLE = 1;
	private static final int PINNED_HEADER_PUSHED_UP = 2;
	/**
	 * Fully opaque alpha.
	 */
	private static final int MAX_ALPHA = 255;

	public interface PinnedHeaderAdapter {
		/** 0: header gone, 1: header visible, 2: header pushed up by the next section */
		int getPinnedHeaderState(int position);

		void configurePinnedHeader(View header, int position, int alpha);
	}

	private PinnedHeaderAdapter adapter;
	private View headerView;
	private boolean headerViewVisible;
	private int headerViewWidth;
	private int headerViewHeight;

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPinnedHeaderView(View view) {
		headerView = view;
		if (headerView != null) {
			setFadingEdgeLength(0);
		} else {
			// With no header nothing is drawn over the rows.
			headerViewVisible = false;
		}
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		this.adapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter
				: null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			// The header is measured with the list's own specs, as if it were a child.
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerViewWidth = headerView.getMeasuredWidth();
			headerViewHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (headerView != null) {
			// Placed at the top-left at its full measured size, then adjusted for the current
			// first row.
			headerView.layout(0, 0, headerViewWidth, headerViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/** Places the pinned header for the first visible row (called on scroll). */
	public void configureHeaderView(int position) {
		if (headerView == null || adapter == null) {
			return;
		}
		// A state outside the three values matches no case and leaves the header as it was.
		switch (adapter.getPinnedHeaderState(position)) {
		case PINNED_HEADER_GONE:
			headerViewVisible = false;
			break;
		case PINNED_HEADER_VISIBLE:
			adapter.configurePinnedHeader(headerView, position, MAX_ALPHA);
			// The header is laid out again only when it has moved, to avoid needless layout
			// passes.
			if (headerView.getTop() != 0) {
				headerView.layout(0, 0, headerViewWidth, headerViewHeight);
			}
			headerViewVisible = true;
			break;
		case PINNED_HEADER_PUSHED_UP:
			// While pushed up, the first child is the last row of the section whose header is
			// pinned.
			View firstView = getChildAt(0);
			int y = 0;
			int alpha = MAX_ALPHA;
			if (firstView != null) {
				int bottom = firstView.getBottom();
				int headerHeight = headerView.getHeight();
				if (bottom < headerHeight) {
					// The header moves up by the part the row no longer covers and fades in
					// proportion; e.g. header 40 px, row bottom 30 px: y = -10 and alpha = 255 *
					// 30 / 40 = 191.
					y = bottom - headerHeight;
					alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
				}
			}
			adapter.configurePinnedHeader(headerView, position, alpha);
			if (headerView.getTop() != y) {
				headerView.layout(0, y, headerViewWidth, headerViewHeight + y);
			}
			headerViewVisible = true;
			break;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (headerViewVisible) {
			// Drawn after the rows so it sits on top of them.
			drawChild(canvas, headerView, getDrawingTime());
		}
	}
}
