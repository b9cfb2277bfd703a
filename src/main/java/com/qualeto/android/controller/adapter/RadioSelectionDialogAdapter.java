/*
 * Shows string options as radio buttons and checks the one at initPosition. Row views are reused,
 * and night colors are applied when skinMode is NIGHT.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;

public class RadioSelectionDialogAdapter<T> extends ArrayAdapter<String> {
    private LayoutInflater inflater;
    private int initPosition;
    private SkinMode skinMode;

    public RadioSelectionDialogAdapter(Context context, String[] items) {
        super(context, 0, items);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	// The radio_selection_item layout's root must be a RadioButton, because the view is cast
    	// to one below.
    	if (convertView == null) {
    		convertView = inflater.inflate(R.layout.radio_selection_item, parent, false);
    	}
    	RadioButton rb = (RadioButton) convertView;
    	rb.setText(getItem(position));
    	
    	if(skinMode == SkinMode.NIGHT){
    		rb.setBackgroundColor(rb.getResources().getColor(R.color.color_15));
    		rb.setTextColor(rb.getResources().getColor(R.color.color_12));
    	}

        // initPosition defaults to 0, so the first option is checked until setInitPosition is
        // called.
        rb.setChecked(position == initPosition);

        return convertView;
    }

    /**
     * Notifies so every visible row recomputes its checked state against the new position.
     */
    public void setInitPosition(int position) {
    	this.initPosition = position;
    	this.notifyDataSetChanged();
    }

	/**
	 * Takes effect on the next getView; no redraw is requested here.
	 */
	public void setSkinMode(SkinMode skinMode) {
		this.skinMode = skinMode;
	}
}
