package com.qualeto.android.controller.adapter;

import android.view.View;

public class UpdateItemFactory implements IUpdateItemFactory {
	private static UpdateItemFactory factory;
	
	private UpdateItemFactory(){
	}
	
	public static IUpdateItemFactory getInstance(){
		if(factory == null){
			factory = new UpdateItemFactory();
		}
		return factory;
	}
	
	@Override
	public UpdateItem create(int type, View convertView){
		UpdateItem updateItem = null;
		
		switch (type) {
		//文章赞
		case 0:
			updateItem = new LikeUpdateItem(convertView);
			break;
		//评论了文章
		case 1:
			updateItem = new CommentUpdateItem(convertView);
			break;
		//评论被赞
		case 2:
			updateItem = new CommentLikeUpdateItem(convertView);
			break;
		default:
			throw new RuntimeException("Invalid viewType: " + type);
		}
		
		return updateItem;
	}
}
