/*
 * Base for popup menus shown as dialogs whose theme follows the skin mode and whose item views
 * carry a tag of type T; subclasses build the menu in initPopupMenu and react to clicks in
 * onMenuItemClicked.
 */
package com.qualeto.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.SkinMode;

public abstract class BasePopupMenu<T> extends Dialog {
	/**
	 * Null when built with the theme-only constructor.
	 */
	protected SkinMode skinMode;
	
	public BasePopupMenu(Context context, int theme) {
		super(context, theme);
	}
	
	public BasePopupMenu(Context context, SkinMode skinMode, int nightModeStyle, int dayModeStyle) {
		// NIGHT picks nightModeStyle; any other mode, including null, picks dayModeStyle.
		super(context, skinMode == SkinMode.NIGHT ? nightModeStyle : dayModeStyle);
		this.skinMode = skinMode;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCanceledOnTouchOutside(true);
		initPopupMenu();
	}
	
	protected abstract void initPopupMenu();
	
	protected abstract PopupMenuAdapter<T> createAdapter(Context context);
	
	protected abstract void onMenuItemClicked(View anchor, int position);
	
	protected AdapterView.OnItemClickListener getItemClickListener() {
		return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemClicked(view, position);
                // The subclass handles the click before the menu closes.
                dismiss();
            }
        };
	}
	
	@SuppressWarnings("unchecked")
	public T getTagContent(View view)
	{
		return (T)view.getTag();
	}
}
