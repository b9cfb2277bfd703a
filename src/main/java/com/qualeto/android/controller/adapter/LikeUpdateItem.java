/*
 * Row holder for an update in which a user liked an item. The constructor finds the item card
 * views once. displaySpecific then fills the card from the update's item and its item entry,
 * alongside the shared update fields handled by UpdateItem. updateResources lets the base class
 * update first, then switches colors and backgrounds between their day and night variants. Any
 * update passed in must be a MobileItemLikeUpdateEntry, because displaySpecific casts it.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItem;
import com.qualeto.model.domain.mobile.MobileItemEntry;
import com.qualeto.model.domain.mobile.MobileItemLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class LikeUpdateItem extends UpdateItem{
	private RelativeLayout itemInfo;
	private TextView title;
	private ImageView contentThumbnail;
	private TextView webSiteName;
	private TextView creationTime;
	private TextView itemNumLikes;
	private TextView numComments;
	
	public LikeUpdateItem(View view) {
		super(view);

        itemInfo = (RelativeLayout)view.findViewById(R.id.item_info);
		title = (TextView)view.findViewById(R.id.title);
		contentThumbnail = (ImageView)view.findViewById(R.id.content_thumbnail);
		webSiteName = (TextView)view.findViewById(R.id.web_site_name);
		creationTime = (TextView)view.findViewById(R.id.creation_time);
		itemNumLikes = (TextView)view.findViewById(R.id.item_num_likes);
		numComments = (TextView)view.findViewById(R.id.num_comments);

		// Registers the like-update description string with the base class.
		setTypeDescId(R.string.update_item_like_desc);
	}
	
	protected void displaySpecific(int position, MobileUpdateEntry updateEntry, ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy, boolean hideSourceSite, boolean hideDisplayTime) {
		MobileItem item = updateEntry.getItem();
		
        // Tagging the card and title with the position ties these views back to their row in the
        // list.
        itemInfo.setTag(position);
		title.setText(item.getMetadata());
		title.setTag(position);
		imageDisplayPolicy.updateImage(imageLoader, contentThumbnail, item.getThumbnailUrl());
		// hideDisplayTime maps to GONE and otherwise to VISIBLE; the site name below works the
		// same way with hideSourceSite.
		Utils.setViewText(creationTime, Utils.calcDisplayTime(item.getCreationTime()), hideDisplayTime?View.GONE:View.VISIBLE);

		// The cast throws ClassCastException for any other update type, so only like updates may
		// reach this holder.
		MobileItemEntry itemEntry = ((MobileItemLikeUpdateEntry)updateEntry).getItemEntry();
		Utils.setViewText(webSiteName, itemEntry.getWebsiteName(), hideSourceSite?View.GONE:View.VISIBLE);
		// The like count is passed the viewer's liked flag, whereas the comment count below passes
		// null for it.
		TextUtil.setNum(itemNumLikes, itemEntry.getNumUsersLikeIt(), itemEntry.isLikedByLoginUser(),imageLoader.skinMode());
		// The comment figure shown is the sum of the entry's two comment counts.
		TextUtil.setNum(numComments, itemEntry.getNumUsersCommentIt()+itemEntry.getNumWeiboCommentIt(), null,imageLoader.skinMode());
	}
	
	public void updateResources(SkinMode skinMode) {
		super.updateResources(skinMode);
		Utils.updateViewBackgroundResource(itemInfo, R.drawable.update_item_title_bg, R.drawable.update_item_title_bg_night, skinMode);
		Utils.updateTextColor(title, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(webSiteName, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateTextColor(creationTime, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateTextColor(itemNumLikes, R.color.color_8, R.color.color_9, skinMode);
		Utils.updateTextColor(numComments, R.color.color_8, R.color.color_9, skinMode);
		
		// The like and comment counts also get icon backgrounds, chosen by skin mode in the same
		// way as the colors above.
		Utils.updateViewBackgroundResource(itemNumLikes, R.drawable.ic_unliked, R.drawable.ic_unliked_night, skinMode);
		Utils.updateViewBackgroundResource(numComments, R.drawable.ic_comment, R.drawable.ic_comment_night, skinMode);
	}
}
