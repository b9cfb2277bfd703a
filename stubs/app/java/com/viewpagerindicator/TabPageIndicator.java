/*
 * Stand-in for com.viewpagerindicator.TabPageIndicator of ViewPagerIndicator, in
 * the customised form the app was built with: its tabs come from a
 * TabPageIndicator.TabAdapter (Central serves only the 2.4.1 apklib, which has
 * no TabAdapter). Written from the callers, CommentFragmentActivity and
 * CommentTabAdapter: a row of tabs, one for each page of a ViewPager; tapping a
 * tab shows its page, and the page shown has its tab selected.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.qualeto.android.view.TabView;

public class TabPageIndicator extends LinearLayout {

	/** Makes the tab of each page. */
	public static abstract class TabAdapter {
		protected Context context;
		private final LinearLayout.LayoutParams layoutParams;

		public TabAdapter(Context context, LinearLayout.LayoutParams layoutParams) {
			this.context = context;
			this.layoutParams = layoutParams;
		}

		/** maxTabWidth: the row's width shared by the tabs, or -1 before the row has a width. */
		protected abstract TabView getView(int position, CharSequence title, int maxTabWidth);
	}

	private ViewPager viewPager;
	private TabAdapter tabAdapter;

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public void onClick(View tab) {
			viewPager.setCurrentItem(((TabView) tab).getIndex());
		}
	};

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTabAdapter(TabAdapter tabAdapter) {
		this.tabAdapter = tabAdapter;
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		notifyDataSetChanged();
	}

	/** Makes the tabs again, one for each page of the pager. */
	public void notifyDataSetChanged() {
		removeAllViews();
		PagerAdapter pages = viewPager.getAdapter();
		int count = pages.getCount();
		int maxTabWidth = getWidth() > 0 ? getWidth() / count : -1;
		for (int i = 0; i < count; i++) {
			TabView tab = tabAdapter.getView(i, pages.getPageTitle(i), maxTabWidth);
			tab.setOnClickListener(tabClickListener);
			addView(tab, new LinearLayout.LayoutParams(tabAdapter.layoutParams));
		}
		selectTab(viewPager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}
}
