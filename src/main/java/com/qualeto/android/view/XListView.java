/*
 * ListView with a pull-to-refresh header and a load-more footer. The header's visible height is
 * the height in headerContainer's layout params: onTouchEvent grows it by the drag distance
 * divided by OFFSET_RATIO while the first row is at the top, and releasing at or past the header
 * content's full height starts a refresh. A load more starts on a footer click or from the scroll
 * callbacks when the last position is visible, once per load. The owner ends loads with
 * onRefreshComplete and onLoadMoreComplete, which also notify the wrapped adapter. The list is its
 * own scroll listener and forwards to one set through setOnScrollListener.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with a pull-to-refresh header and a load-more footer. Pulling the
 * first row down past the header's height and releasing refreshes; the footer
 * (shown while {@link #enableLoadMore(boolean)} is on) loads more when clicked,
 * or by itself when the user scrolls to it and auto load more is on.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	/**
	 * The header moves by the finger's distance divided by this; e.g. a 90 px drag opens it by 50
	 * px.
	 */
	private static final float OFFSET_RATIO = 1.8f;

	/**
	 * The header uses all three states; the footer only NORMAL and LOADING.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private OnRefreshListener onRefreshListener;
	private OnLoadMoreListener onLoadMoreListener;
	private OnScrollListener onScrollListener;

	private final LinearLayout headerContainer;
	private final View headerContent;
	private final TextView headerHint;
	private final View headerArrow;
	private final View headerProgressBar;
	private final TextView headerTimeDes;
	private final TextView headerTime;
	/**
	 * Cached by getHeaderHeight; 0 means not found yet.
	 */
	private int headerHeight;

	private final View footerContent;
	private final TextView footerHint;
	private final View footerArrow;
	private final View footerProgressBar;

	private final String headerHintNormal;
	private final String headerHintReady;
	private final String headerHintLoading;
	private final String footerHintNormal;
	private final String footerHintLoading;
	private final boolean displayUpdateTime;
	private final int dayHintTextColor;

	private boolean pullRefreshEnabled = true;
	private boolean refreshing;
	private boolean loadMoreEnabled;
	private boolean loadingMore;
	private boolean autoLoadMore = true;
	/**
	 * Set when scrolling to the end starts a load and cleared when the load ends or the state is
	 * reset, so scroll callbacks at the bottom start only one load.
	 */
	private boolean autoLoadMoreFired;

	/**
	 * -1 means no touch position is recorded.
	 */
	private float lastY = -1;
	private boolean pulling;
	/**
	 * Last scroll state, read in onScroll.
	 */
	private int scrollState = SCROLL_STATE_IDLE;

	public XListView(Context context, AttributeSet attrs) {
		// Passes the platform list style as default, as ListView's own two-argument constructor
		// does.
		this(context, attrs, android.R.attr.listViewStyle);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XListView);
		headerHintNormal = getString(a, R.styleable.XListView_headerHintNormal,
				R.string.xlistview_header_hint_normal);
		headerHintReady = getString(a, R.styleable.XListView_headerHintReady,
				R.string.xlistview_header_hint_ready);
		headerHintLoading = getString(a, R.styleable.XListView_headerHintLoading,
				R.string.xlistview_header_hint_loading);
		footerHintNormal = getString(a, R.styleable.XListView_footerHintNormal,
				R.string.xlistview_footer_hint_normal);
		footerHintLoading = getString(a, R.styleable.XListView_footerHintLoading,
				R.string.xlistview_footer_hint_loading);
		displayUpdateTime = a.getBoolean(R.styleable.XListView_displayUpdateTime, true);
		boolean showFooterArrow = a.getBoolean(R.styleable.XListView_showFooterArrow, false);
		// Presence is checked separately, so without the attribute the layout's colour stays and
		// the 0 default is never applied.
		boolean hasHintTextColor = a.hasValue(R.styleable.XListView_hintTextColor);
		int hintTextColor = a.getColor(R.styleable.XListView_hintTextColor, 0);
		a.recycle();

		LayoutInflater inflater = LayoutInflater.from(context);

		// the header sits in a container whose height is the pulled distance
		headerContainer = new LinearLayout(context);
		// As the container grows, its content sits at the bottom, so the bottom of the header
		// appears first.
		headerContainer.setGravity(Gravity.BOTTOM);
		View header = inflater.inflate(R.layout.xlistview_header, headerContainer, false);
		headerContainer.addView(header);
		// ListView measures a row of height 0 as unspecified: the container sits in a wrapper, which honours 0
		LinearLayout headerWrapper = new LinearLayout(context);
		// The container starts at height 0, so the header is hidden until pulled.
		headerWrapper.addView(headerContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerProgressBar = header.findViewById(R.id.xlistview_header_progressbar);
		headerTimeDes = (TextView) header.findViewById(R.id.xlistview_header_time_des);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// false makes the header row not selectable.
		addHeaderView(headerWrapper, null, false);

		// the footer content is GONE (the container then has no height) while load more is off
		LinearLayout footerContainer = new LinearLayout(context);
		footerContent = inflater.inflate(showFooterArrow ? R.layout.xlistview_footer_arrow
				: R.layout.xlistview_footer, footerContainer, false);
		footerContainer.addView(footerContent);
		footerHint = (TextView) footerContent.findViewById(R.id.xlistview_footer_hint_textview);
		footerArrow = footerContent.findViewById(R.id.xlistview_footer_arrow);
		footerProgressBar = footerContent.findViewById(R.id.xlistview_footer_progressbar);
		// Hidden until enableLoadMore(true).
		footerContent.setVisibility(View.GONE);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerContainer, null, false);

		if (hasHintTextColor) {
			headerHint.setTextColor(hintTextColor);
			footerHint.setTextColor(hintTextColor);
		}
		// Read after any override, so updateSkins can put back the day colour.
		dayHintTextColor = headerHint.getCurrentTextColor();

		setRefreshTime(null);
		setHeaderState(STATE_NORMAL);
		setFooterState(STATE_NORMAL);
		// The parent's setter is used because this class's override only stores the outside
		// listener.
		super.setOnScrollListener(this);
	}

	private String getString(TypedArray a, int index, int defaultResId) {
		String value = a.getString(index);
		// A missing attribute falls back to the default string resource.
		return value != null ? value : getContext().getString(defaultResId);
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		onScrollListener = l;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	public void enablePullRefresh(boolean enable) {
		pullRefreshEnabled = enable;
		// A running refresh keeps its header open; it closes when the refresh completes.
		if (!enable && !refreshing) {
			setHeaderVisibleHeight(0);
		}
	}

	public void enableLoadMore(boolean enable) {
		loadMoreEnabled = enable;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		this.autoLoadMore = autoLoadMore;
	}

	public void resetAutoLoadMoreState() {
		// Lets scrolling to the end start a load again, e.g. after the list's contents were
		// replaced.
		autoLoadMoreFired = false;
		loadingMore = false;
		setFooterState(STATE_NORMAL);
	}

	/** Shows the header refreshing, as on the first load, without calling the listener. */
	public void showLoadingState() {
		refreshing = true;
		setHeaderState(STATE_LOADING);
		// Opens the header to the content's full height.
		setHeaderVisibleHeight(getHeaderHeight());
	}

	/** Shows the header refreshing and calls the listener, as a pull would. */
	public void fakePullRefresh() {
		if (!refreshing && !loadingMore) {
			startRefresh();
		}
	}

	public void onRefreshComplete() {
		notifyDataChanged();
		refreshing = false;
		setHeaderState(STATE_NORMAL);
		setHeaderVisibleHeight(0);
	}

	public void onLoadMoreComplete() {
		notifyDataChanged();
		loadingMore = false;
		// Clearing the flag lets the next scroll to the end load again.
		autoLoadMoreFired = false;
		setFooterState(STATE_NORMAL);
	}

	public void setRefreshTime(Date time) {
		boolean shown = displayUpdateTime && time != null;
		if (shown) {
			headerTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm",
					Locale.getDefault()).format(time));
		}
		headerTime.setVisibility(shown ? View.VISIBLE : View.GONE);
		headerTimeDes.setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	public void updateSkins(SkinMode skinMode) {
		int color = skinMode == SkinMode.NIGHT ? getResources().getColor(
				R.color.color_4) : dayHintTextColor;
		headerHint.setTextColor(color);
		headerTime.setTextColor(color);
		headerTimeDes.setTextColor(color);
		footerHint.setTextColor(color);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// A move with no recorded touch position starts from here with a delta of 0.
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// A pull needs the first row at the top and either a downward move or a header already
			// open, so dragging back up shrinks an open header.
			if (pullRefreshEnabled && !refreshing && !loadingMore
					&& getFirstVisiblePosition() == 0
					&& (deltaY > 0 || getHeaderVisibleHeight() > 0)) {
				pulling = true;
				// e.g. open 30 px and a move of 18 px: 30 + 18 / 1.8 = 40 px; a negative result is
				// clamped to 0.
				setHeaderVisibleHeight((int) (getHeaderVisibleHeight() + deltaY / OFFSET_RATIO));
				setHeaderState(getHeaderVisibleHeight() >= getHeaderHeight() ? STATE_READY
						: STATE_NORMAL);
				// Keeps the list at its top while the header grows, and returning true keeps the
				// list from scrolling by the same move.
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (pulling) {
				pulling = false;
				// A cancel never refreshes, however far the header was pulled; it closes the
				// header.
				if (ev.getAction() == MotionEvent.ACTION_UP
						&& getHeaderVisibleHeight() >= getHeaderHeight()) {
					startRefresh();
				} else {
					setHeaderState(STATE_NORMAL);
					setHeaderVisibleHeight(0);
				}
				// the list saw no move: cancel, so that it does not click the row under the finger
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
		// Also checks when the list comes to rest, for a scroll that ends at the bottom.
		if (scrollState == SCROLL_STATE_IDLE) {
			checkAutoLoadMore();
		}
		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// onScroll is also called on layout changes while idle; checking only while scrolling ties
		// the automatic load to the user scrolling.
		if (scrollState != SCROLL_STATE_IDLE) {
			checkAutoLoadMore();
		}
		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}

	/** Loads more once the user has scrolled to the footer. */
	private void checkAutoLoadMore() {
		if (autoLoadMore && !autoLoadMoreFired && loadMoreEnabled && !refreshing
				&& getCount() > 0 && getLastVisiblePosition() == getCount() - 1) {
			autoLoadMoreFired = true;
			startLoadMore();
		}
	}

	private void startRefresh() {
		// The header shows refreshing before the listener runs, so the listener sees refreshing
		// already set.
		showLoadingState();
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// No load starts while load more is off, a load is already running or a refresh runs.
		if (!loadMoreEnabled || loadingMore || refreshing) {
			return;
		}
		loadingMore = true;
		setFooterState(STATE_LOADING);
		if (onLoadMoreListener != null) {
			onLoadMoreListener.onLoadMore();
		}
	}

	// the loading tasks change the adapter's data and then report completion here
	private void notifyDataChanged() {
		// With a header or footer added, ListView wraps the adapter in a HeaderViewListAdapter;
		// only a wrapped BaseAdapter can be notified.
		if (getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter() instanceof BaseAdapter) {
			((BaseAdapter) ((HeaderViewListAdapter) getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		}
	}

	private void setHeaderState(int state) {
		headerArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
		headerProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
		// The arrow flips 180 degrees once a release would refresh.
		headerArrow.setRotation(state == STATE_READY ? 180 : 0);
		headerHint.setText(state == STATE_LOADING ? headerHintLoading
				: state == STATE_READY ? headerHintReady : headerHintNormal);
	}

	private void setFooterState(int state) {
		// Null-checked because findViewById returns null when the inflated footer layout has no
		// arrow view.
		if (footerArrow != null) {
			footerArrow.setVisibility(state == STATE_LOADING ? View.GONE : View.VISIBLE);
		}
		footerProgressBar.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		footerHint.setText(state == STATE_LOADING ? footerHintLoading : footerHintNormal);
	}

	private int getHeaderHeight() {
		if (headerHeight == 0) {
			// A fixed layout height is used as is; otherwise the content is measured with no
			// limits.
			int height = headerContent.getLayoutParams().height;
			if (height > 0) {
				headerHeight = height;
			} else {
				headerContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				headerHeight = headerContent.getMeasuredHeight();
			}
		}
		return headerHeight;
	}

	private int getHeaderVisibleHeight() {
		// The layout params hold the height just set, before any layout pass has run.
		return headerContainer.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) headerContainer.getLayoutParams();
		lp.height = Math.max(height, 0);
		headerContainer.setLayoutParams(lp);
	}
}
