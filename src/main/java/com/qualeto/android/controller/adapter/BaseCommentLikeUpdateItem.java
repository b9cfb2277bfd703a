/*
 * Fills an update-feed row for a liked comment: the comment text together with its author's screen
 * name, plus a bottom title taken from the updated item's metadata. The constructor finds the
 * row's views once and sets the type description string. displaySpecific then fills those views
 * for each entry, and updateResources applies this row's day and night resources after the ones
 * the base item applies.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class BaseCommentLikeUpdateItem extends UpdateItem {
	
	private TextView likedCommentContent;
	private TextView commentLikeBottomTitle;
	private LinearLayout likeCommemtContentLayout;
	public BaseCommentLikeUpdateItem(View view) {
		super(view);
		likedCommentContent = (TextView) view.findViewById(R.id.liked_comment_content);
		commentLikeBottomTitle = (TextView) view.findViewById(R.id.bottom_title);
		likeCommemtContentLayout = (LinearLayout) view.findViewById(R.id.like_commemt_content);
		// Registers the comment-like description string resource with the base item.
		setTypeDescId(R.string.update_comment_like_desc);
	}
	@Override
	protected void displaySpecific(int position,MobileUpdateEntry updateEntry,
			ImageLoader imageLoader, ImageDisplayPolicy displayPolicy,
			boolean hideSourceSite,boolean hideDisplayTime) {
		// The entry must be a MobileCommentLikeUpdateEntry; any other type throws
		// ClassCastException here.
		MobileCommentLikeUpdateEntry commentLikeUpdateEntry = (MobileCommentLikeUpdateEntry) updateEntry;
        MobileCommentDetail commentDetail = commentLikeUpdateEntry.getCommentDetail();
        MobileComment comment = commentDetail.getComment();
		TextUtil.setCommentContent(likedCommentContent, comment.getContent(),
			comment.getUser().getScreenName());
		commentLikeBottomTitle.setText(updateEntry.getItem().getMetadata());
		// The row position and the comment detail are stored on these views so that code holding
		// only a view can find the row and the comment it belongs to.
		commentLikeBottomTitle.setTag(position);
		likeCommemtContentLayout.setTag(commentDetail);
	}
	
	@Override
	public void updateResources(SkinMode skinMode) {
		// Applies the base item's skin before styling this row's own views.
		super.updateResources(skinMode);
		Utils.updateViewBackgroundResource(likeCommemtContentLayout, R.drawable.update_like_comment_bg, R.drawable.update_like_comment_bg_night, skinMode);
		Utils.updateViewBackgroundResource(commentLikeBottomTitle, R.drawable.update_item_title_bg, R.drawable.update_item_title_bg_night, skinMode);
		Utils.updateTextColor(likedCommentContent, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateTextColor(likedCommentContent, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(commentLikeBottomTitle, R.color.color_14, R.color.color_4, skinMode);
	}
}
