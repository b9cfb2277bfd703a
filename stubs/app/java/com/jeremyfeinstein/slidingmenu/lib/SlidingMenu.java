/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu of jfeinstein10's
 * SlidingMenu library (a library project that no Maven repository serves).
 * Written from the callers, MainActivity and TrackedRoboSlidingFragmentActivity:
 * it holds the content, the menu and the secondary menu and shows one of them at
 * a time, the secondary menu only in the LEFT_RIGHT mode. Nothing slides here,
 * so the offset, shadow, fade and touch settings have no effect.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int LEFT_RIGHT = 1;
	public static final int TOUCHMODE_FULLSCREEN = 0;

	private View content;
	private View menu;
	private View secondaryMenu;
	/** The menu or the secondary menu while one of them is shown, else null: the content is shown. */
	private View shownMenu;
	private int mode = LEFT;

	public SlidingMenu(Context context) {
		super(context);
	}

	public void setContent(View view) {
		content = replace(content, view);
		show(shownMenu);
	}

	public void setMenu(View view) {
		menu = replace(menu, view);
		show(shownMenu);
	}

	public void setSecondaryMenu(int layoutResId) {
		secondaryMenu = replace(secondaryMenu, LayoutInflater.from(getContext()).inflate(layoutResId, this, false));
		show(shownMenu);
	}

	public void setMode(int mode) {
		this.mode = mode;
		if (mode != LEFT_RIGHT && shownMenu == secondaryMenu) {
			showContent();
		}
	}

	public void showContent() {
		show(null);
	}

	public void showMenu() {
		show(menu);
	}

	public void showSecondaryMenu() {
		if (mode == LEFT_RIGHT) {
			show(secondaryMenu);
		}
	}

	public void toggle() {
		show(isMenuShowing() ? null : menu);
	}

	/** True while the menu or the secondary menu is shown. */
	public boolean isMenuShowing() {
		return shownMenu != null;
	}

	public void setBehindOffsetRes(int resId) {
	}

	public void setShadowWidthRes(int resId) {
	}

	public void setFadeDegree(float degree) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setTouchModeBehind(int touchMode) {
	}

	private View replace(View old, View view) {
		removeView(old);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return view;
	}

	private void show(View shownMenu) {
		this.shownMenu = shownMenu;
		View shown = shownMenu != null ? shownMenu : content;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(getChildAt(i) == shown ? VISIBLE : GONE);
		}
	}
}
