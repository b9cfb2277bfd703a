/*
 * A popup menu that lists items of type T in a full-width ListView at the bottom of the screen.
 * initPopupMenu sets the content, builds the adapter through createAdapter, applies night colors
 * when needed, and wires the item click listener from getItemClickListener.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.ListView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.PopupMenuAdapter;
import com.qualeto.android.model.domain.SkinMode;

/**
 * 通过列表形式显示item列表的对话框
 */
public abstract class ListPopupMenu<T> extends BasePopupMenu<T> {

    protected PopupMenuAdapter<T> adapter;

    public ListPopupMenu(Context context, SkinMode skinMode) {
        super(context, skinMode, R.style.PopupMenuNightMode, R.style.PopupMenu);
    }

    @Override
    protected void initPopupMenu() {
        setContentView(R.layout.dialog_menu_list);
        Window window = getWindow();
        window.getAttributes().gravity = Gravity.BOTTOM;

        ListView listview = (ListView) findViewById(R.id.menu_list);
        adapter = createAdapter(getContext());
        // Only night mode gets an explicit skin, divider and background. Day mode keeps the
        // adapter and layout defaults.
        if (skinMode == SkinMode.NIGHT) {
            adapter.setSkinMode(skinMode);
            Resources res = getContext().getResources();
            listview.setDivider(new ColorDrawable(res.getColor(R.color.dialog_line_night)));
            // This must follow setDivider, because a ColorDrawable has no intrinsic height to
            // supply a divider height.
            listview.setDividerHeight(1);
            listview.setBackgroundColor(res.getColor(R.color.color_15));
        }

        listview.setAdapter(adapter);
        listview.setOnItemClickListener(getItemClickListener());
        // Forces the list to the full screen width in pixels.
        listview.getLayoutParams().width = getContext().getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns null until initPopupMenu has run.
     */
    public PopupMenuAdapter<T> getAdapter() {
        return adapter;
    }
}
