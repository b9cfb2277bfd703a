/*
 * Shows popup menu items given as string resource ids. When a replied user name is known, the
 * first two items format that name into their string.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.commons.R;

import java.util.List;

public class CommentPopupMenuAdapter extends PopupMenuAdapter<Integer> {
    private String repliedUserName;

    public CommentPopupMenuAdapter(Context context, List<Integer> menuResIds, String repliedUserName) {
        super(context, menuResIds, R.layout.menu_list_item);
        this.repliedUserName = repliedUserName;
    }

    @Override
    protected String displayText(int position) {
        // Example: position 0 or 1 with name "x" gives getString(id, "x"); with a null name, or at
        // position 2 or later, the plain string is used.
        if (position <= 1 && repliedUserName != null) {
            return getContext().getString(getItem(position), repliedUserName);
        } else {
            return getContext().getString(getItem(position));
        }
    }
}
