/*
 * Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu of jfeinstein10's
 * SlidingMenu library 1.3 (a library project that is not served by any Maven
 * repository). Written from the app's callers: it holds the content, the menu
 * and the secondary menu and shows one of them at a time (by visibility); there
 * is no dragging. The settings the app makes (offset, shadow, fade, touch modes)
 * are kept but only the mode changes what can be shown.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class SlidingMenu extends RelativeLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	private static final int SHOWING_CONTENT = 1;
	private static final int SHOWING_MENU = 0;
	private static final int SHOWING_SECONDARY_MENU = 2;

	private View content;
	private View menu;
	private View secondaryMenu;
	private int showing = SHOWING_CONTENT;

	private int mode = LEFT;
	private int behindOffset;
	private int shadowWidth;
	private float fadeDegree;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int touchModeBehind = TOUCHMODE_MARGIN;

	public SlidingMenu(Context context) {
		super(context);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setContent(View view) {
		content = replace(content, view);
		updateVisibility();
	}

	public void setMenu(View view) {
		menu = replace(menu, view);
		updateVisibility();
	}

	public void setSecondaryMenu(int layoutResId) {
		setSecondaryMenu(inflate(layoutResId));
	}

	public void setSecondaryMenu(View view) {
		secondaryMenu = replace(secondaryMenu, view);
		updateVisibility();
	}

	public void setMode(int mode) {
		if (mode != LEFT && mode != RIGHT && mode != LEFT_RIGHT) {
			throw new IllegalStateException(
					"SlidingMenu mode must be LEFT, RIGHT, or LEFT_RIGHT");
		}
		this.mode = mode;
		if (showing == SHOWING_SECONDARY_MENU && mode != LEFT_RIGHT) {
			showContent();
		}
	}

	public void showContent() {
		show(SHOWING_CONTENT);
	}

	public void showMenu() {
		if (menu != null) {
			show(SHOWING_MENU);
		}
	}

	public void showSecondaryMenu() {
		if (secondaryMenu != null && mode == LEFT_RIGHT) {
			show(SHOWING_SECONDARY_MENU);
		}
	}

	public void toggle() {
		if (isMenuShowing()) {
			showContent();
		} else {
			showMenu();
		}
	}

	/** True while the menu or the secondary menu is shown. */
	public boolean isMenuShowing() {
		return showing == SHOWING_MENU || showing == SHOWING_SECONDARY_MENU;
	}

	public boolean isSecondaryMenuShowing() {
		return showing == SHOWING_SECONDARY_MENU;
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset((int) getContext().getResources().getDimension(resId));
	}

	public void setShadowWidth(int width) {
		shadowWidth = width;
	}

	public void setShadowWidthRes(int resId) {
		setShadowWidth((int) getContext().getResources().getDimension(resId));
	}

	public void setFadeDegree(float degree) {
		if (degree > 1.0f || degree < 0.0f) {
			throw new IllegalStateException(
					"The BehindFadeDegree must be between 0.0f and 1.0f");
		}
		fadeDegree = degree;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public void setTouchModeBehind(int touchMode) {
		touchModeBehind = touchMode;
	}

	private void show(int which) {
		showing = which;
		updateVisibility();
	}

	private void updateVisibility() {
		setVisible(content, showing == SHOWING_CONTENT);
		setVisible(menu, showing == SHOWING_MENU);
		setVisible(secondaryMenu, showing == SHOWING_SECONDARY_MENU);
	}

	private static void setVisible(View view, boolean visible) {
		if (view != null) {
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	private View inflate(int layoutResId) {
		return LayoutInflater.from(getContext()).inflate(layoutResId, this,
				false);
	}

	private View replace(View old, View view) {
		if (old != null) {
			removeView(old);
		}
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
			addView(view, new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
		}
		return view;
	}
}
