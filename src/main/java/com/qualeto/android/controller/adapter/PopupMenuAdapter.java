/*
 * Abstract array adapter for popup menu rows whose label text comes from the subclass's
 * displayText. Each row's name view is tagged with its item and switched to night drawable and
 * color when skinMode is NIGHT. add ignores items already present.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

import java.util.List;

public abstract class PopupMenuAdapter<T> extends ArrayAdapter<T> {
    private LayoutInflater mInflater;
    private int layoutResId;
    private SkinMode skinMode;

    public PopupMenuAdapter(Context context, List<T> objects, int layoutResId) {
        super(context, 0, objects);
        mInflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh view is inflated each time, so a day row never
        // inherits night styling from a recycled view.
        View view = mInflater.inflate(layoutResId, null);
        TextView nameView = (TextView) view.findViewById(R.id.menu_item_name);
        nameView.setText(displayText(position));
        nameView.setTag(getItem(position));
        
        if(skinMode == SkinMode.NIGHT) {
        	Resources res = nameView.getResources();
        	nameView.setBackgroundDrawable(res.getDrawable(
        			R.drawable.common_list_item_night));
        	nameView.setTextColor(res.getColor(R.color.color_12));
    	}

        return view;
    }

    @Override
	public void add(T object) {
        // getPosition matches by equals, so an item equal to one already in the list is silently
        // dropped.
        if (getPosition(object) == -1){
        	super.add(object);
        }
    }

    protected abstract String displayText(int position);
    

	/**
	 * Does not notify the adapter; the new mode shows only on rows built by later getView calls.
	 */
	public void setSkinMode(SkinMode skinMode) {
		this.skinMode = skinMode;
	}
}
