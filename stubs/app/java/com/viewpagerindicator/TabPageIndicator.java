/*
 * Stand-in for com.viewpagerindicator.TabPageIndicator of Jake Wharton's
 * ViewPagerIndicator, in the customised form the app was built with: tabs are
 * made by a TabPageIndicator.TabAdapter (Context, LinearLayout.LayoutParams;
 * protected context; abstract getView(position, title, maxTabWidth) returning
 * the app's com.qualeto.android.view.TabView). Central serves only the 2.4.1
 * apklib, which has no TabAdapter. Written from the app's callers: a horizontal
 * strip of tabs bound to a ViewPager; a tab click shows its page, a page change
 * selects its tab.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.qualeto.android.view.TabView;

public class TabPageIndicator extends HorizontalScrollView implements
		ViewPager.OnPageChangeListener {
	private static final CharSequence EMPTY_TITLE = "";

	/** Makes the tab views of a {@link TabPageIndicator}. */
	public static abstract class TabAdapter {
		protected Context context;
		private final LinearLayout.LayoutParams layoutParams;

		public TabAdapter(Context context, LinearLayout.LayoutParams layoutParams) {
			this.context = context;
			this.layoutParams = layoutParams;
		}

		/**
		 * @param maxTabWidth width a tab should not go beyond, or -1 when
		 *            not known yet
		 */
		protected abstract TabView getView(int position, CharSequence title,
				int maxTabWidth);
	}

	private final LinearLayout tabLayout;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;
	private TabAdapter tabAdapter;
	private int maxTabWidth = -1;
	private int selectedTabIndex;
	private Runnable tabSelector;

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			viewPager.setCurrentItem(((TabView) view).getIndex());
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabLayout = new LinearLayout(context);
		addView(tabLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int childCount = tabLayout.getChildCount();
		if (childCount > 1
				&& (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			maxTabWidth = childCount > 2 ? (int) (width * 0.4f) : width / 2;
		} else {
			maxTabWidth = -1;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (tabSelector != null) {
			removeCallbacks(tabSelector);
		}
	}

	public void setViewPager(ViewPager view) {
		if (viewPager == view) {
			return;
		}
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(null);
		}
		if (view.getAdapter() == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		viewPager = view;
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public void setTabAdapter(TabAdapter tabAdapter) {
		this.tabAdapter = tabAdapter;
		notifyDataSetChanged();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	/** Rebuilds the tabs from the pager's adapter (titles) and the tab adapter (views). */
	public void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		if (viewPager == null) {
			return;
		}
		PagerAdapter adapter = viewPager.getAdapter();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			addTab(i, title != null ? title : EMPTY_TITLE);
		}
		if (selectedTabIndex >= count) {
			selectedTabIndex = count - 1;
		}
		if (selectedTabIndex >= 0) {
			setCurrentItem(selectedTabIndex);
		}
		requestLayout();
	}

	public void setCurrentItem(int item) {
		if (viewPager == null) {
			throw new IllegalStateException("ViewPager has not been bound.");
		}
		selectedTabIndex = item;
		viewPager.setCurrentItem(item);
		int tabCount = tabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			View child = tabLayout.getChildAt(i);
			boolean selected = i == item;
			child.setSelected(selected);
			if (selected) {
				animateToTab(child);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentItem(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}

	private void addTab(int index, CharSequence title) {
		TabView tabView = tabAdapter.getView(index, title, maxTabWidth);
		tabView.setFocusable(true);
		tabView.setOnClickListener(tabClickListener);
		tabLayout.addView(tabView, new LinearLayout.LayoutParams(tabAdapter.layoutParams));
	}

	private void animateToTab(final View tab) {
		if (tabSelector != null) {
			removeCallbacks(tabSelector);
		}
		tabSelector = new Runnable() {
			@Override
			public void run() {
				int scrollPos = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				tabSelector = null;
			}
		};
		post(tabSelector);
	}
}
