/*
 * Concrete update-list adapter that hands row holder creation to the shared UpdateItemFactory
 * instance. The factory maps each row's view type to an UpdateItem subclass and throws for unknown
 * types.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;

import com.qualeto.android.model.helper.ImageLoader;

/**
 * 列表适配器。根据每个条目的viewType来创建子界面
 * 
 */
public class UpdateEntriesAdapter extends BaseUpdateEntriesAdapter {

	public UpdateEntriesAdapter(Context context, ImageLoader imageLoader) {
		super(context, imageLoader);
	}

	protected UpdateItem createUpdateItem(int type, View convertView){
		IUpdateItemFactory factory = UpdateItemFactory.getInstance();
		return factory.create(type, convertView);
	}
}
