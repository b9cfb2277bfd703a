/*
 * Popup menu adapter whose entries are the strings of a string-array resource, copied into a
 * modifiable ArrayList and shown with the menu list item layout; each row's text is the string
 * itself.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.commons.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ListPopupMenuAdapter extends PopupMenuAdapter<String> {

	public ListPopupMenuAdapter(Context context, int menuArrayResId) {
		super(context, new ArrayList<String>(Arrays.asList(context.getResources().getStringArray(menuArrayResId))), R.layout.menu_list_item);
	}

	@Override
	protected String displayText(int position) {
		return getItem(position);
	}
}
