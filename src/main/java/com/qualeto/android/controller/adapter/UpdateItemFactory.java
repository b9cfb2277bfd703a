/*
 * Lazily created single factory that turns a row view type into the matching UpdateItem subclass
 * built on the given view.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;

public class UpdateItemFactory implements IUpdateItemFactory {
	private static UpdateItemFactory factory;
	
	private UpdateItemFactory(){
	}
	
	public static IUpdateItemFactory getInstance(){
		// The instance is created on the first call and reused afterwards.
		if(factory == null){
			factory = new UpdateItemFactory();
		}
		return factory;
	}
	
	@Override
	public UpdateItem create(int type, View convertView){
		UpdateItem updateItem = null;
		
		// Only the like, comment and comment-like update types are accepted; any other type throws
		// a RuntimeException that names the value.
		switch (type) {
		//文章赞
		case BaseUpdateEntriesAdapter.TYPE_LIKE_UPDATE:
			updateItem = new LikeUpdateItem(convertView);
			break;
		//评论了文章
		case BaseUpdateEntriesAdapter.TYPE_COMMMENT_UPDATE:
			updateItem = new CommentUpdateItem(convertView);
			break;
		//评论被赞
		case BaseUpdateEntriesAdapter.TYPE_COMMENT_LIKE_UPDATE:
			updateItem = new CommentLikeUpdateItem(convertView);
			break;
		default:
			throw new RuntimeException("Invalid viewType: " + type);
		}
		
		return updateItem;
	}
}
