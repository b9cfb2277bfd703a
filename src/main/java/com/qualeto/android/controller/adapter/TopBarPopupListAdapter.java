/*
 * Renders popup menu entries as rows and marks the row whose item equals the current item. The
 * mark is the selected text colour, a visible marker view and the view's selected state.
 * setCurrentItem redraws the list so the mark moves; rows reuse a holder stored in the view tag.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.domain.TopBarPopupItem;

import java.util.List;

/**
 * 顶栏下拉菜单: one row per item, the current item highlighted.
 */
public class TopBarPopupListAdapter extends ArrayAdapter<TopBarPopupItem> {
    private LayoutInflater inflater;
    private TopBarPopupItem currentItem;

    public TopBarPopupListAdapter(Context context, List<TopBarPopupItem> items) {
        // Resource id 0 because getView always inflates its own row layout.
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
    }

    public TopBarPopupItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(TopBarPopupItem currentItem) {
        this.currentItem = currentItem;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TopBarPopupListItem item;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.top_bar_popup_list_item, parent, false);
            item = new TopBarPopupListItem(convertView);
            convertView.setTag(item);
        } else {
            item = (TopBarPopupListItem) convertView.getTag();
        }
        TopBarPopupItem popupItem = getItem(position);
        // TopBarPopupItem does not override equals, so this compares instances: the current item
        // must be one of the list's own objects, and null marks no row.
        boolean current = popupItem.equals(currentItem);
        item.name.setText(popupItem.getName());
        item.name.setTextColor(getContext().getResources().getColor(current
                ? R.color.top_bar_indicator_text_color_selected : R.color.top_bar_indicator_text_color_normal));
        // INVISIBLE rather than GONE keeps the marker's space, so rows keep the same layout
        // whether marked or not.
        item.selected.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        convertView.setSelected(current);
        return convertView;
    }

    private static class TopBarPopupListItem {
        private TextView name;
        private View selected;

        private TopBarPopupListItem(View convertView) {
            name = (TextView) convertView.findViewById(R.id.name);
            selected = convertView.findViewById(R.id.selected);
        }
    }
}
