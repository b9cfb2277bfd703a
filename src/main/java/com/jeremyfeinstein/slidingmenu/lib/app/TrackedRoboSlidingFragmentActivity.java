/*
 * Routes every content view into a SlidingMenu that is created on first use, and installs that
 * menu as the activity's real content exactly once. The install happens on the first
 * setContentView, or in onPostCreate when only the behind view was set or getSlidingMenu was
 * called. The slidingMenuAttached flag keeps the menu from being handed to the framework twice;
 * later content changes only call onContentChanged.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.qualeto.android.controller.activity.TrackedRoboFragmentActivity;

/**
 * SlidingFragmentActivity re-based on TrackedRoboFragmentActivity: the
 * content view and the behind view (menu) live in the activity's
 * {@link SlidingMenu}.
 */
public class TrackedRoboSlidingFragmentActivity extends TrackedRoboFragmentActivity {
	private SlidingMenu slidingMenu;
	private boolean slidingMenuAttached;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// A menu that exists but has no content view is attached here, so the behind view still
		// shows.
		if (slidingMenu != null && !slidingMenuAttached) {
			attachSlidingMenu();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, LayoutParams params) {
		// getSlidingMenu creates the menu on demand, so slidingMenu is non-null by the time
		// attachSlidingMenu reads it.
		getSlidingMenu().setContent(view);
		if (slidingMenuAttached) {
			onContentChanged();
		} else {
			attachSlidingMenu();
		}
	}

	public void setBehindContentView(int layoutResID) {
		getSlidingMenu().setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null) {
			slidingMenu = new SlidingMenu(this);
		}
		return slidingMenu;
	}

	public void toggle() {
		getSlidingMenu().toggle();
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}

	public void showMenu() {
		getSlidingMenu().showMenu();
	}

	public void showSecondaryMenu() {
		getSlidingMenu().showSecondaryMenu();
	}

	/**
	 * The flag is set first, and the menu goes to the superclass setContentView, skipping this
	 * class's override, which would otherwise route the menu into itself as content.
	 */
	private void attachSlidingMenu() {
		slidingMenuAttached = true;
		super.setContentView(slidingMenu, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
