/*
 * Abstract holder for one update-feed row. display binds the shared header: the actor's avatar,
 * screen name or anonymous fallback, the relative action time and the type description. It then
 * passes everything to displaySpecific for the type-specific body. updateResources switches the
 * header backgrounds and text colors by skin.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUser;

/**
 * 代表列表中的一项条目
 */
public abstract class UpdateItem extends SkinViewHolder {
	private LinearLayout layoutItem;
	private ImageView avatar;
	private ImageView avatarBorder;
	private FrameLayout avatarLayout;

	private TextView screenName;
	private TextView updateTypeDesc;
	private TextView actionTime;
	
	/**
	 * Must be set before display, because display passes it to setText; the default 0 is not a
	 * valid resource id.
	 */
	private int typeDescId;

	public UpdateItem(View convertView) {
		super(convertView);
		layoutItem = (LinearLayout) convertView.findViewById(R.id.layout_item);
		avatar = (ImageView) convertView.findViewById(R.id.avatar);
		avatarBorder = (ImageView) convertView.findViewById(R.id.avatar_round_border);
		avatarLayout = (FrameLayout) convertView.findViewById(R.id.avatar_layout);
		screenName = (TextView) convertView.findViewById(R.id.screen_name);
		updateTypeDesc = (TextView) convertView.findViewById(R.id.update_type_desc);
		actionTime = (TextView) convertView.findViewById(R.id.action_time);
	}
	
	public void setTypeDescId(int typeDescId) {
		this.typeDescId = typeDescId;
	}

	/**
	 * The header is bound first and the subclass body last, so displaySpecific runs after the
	 * shared views hold the new entry.
	 */
	public void display(int position, MobileUpdateEntry updateEntry,
			ImageLoader imageLoader, ImageDisplayPolicy itemImageDisplayPolicy,
			boolean hideSourceSite, boolean isHideDisplayTime) {
		MobileUser actionUser = updateEntry.getActionUser();
		String screenname = actionUser.getScreenName();
		// The actor's screen name, possibly null, is stored on both the avatar layout and the name
		// view, so either view carries it for click handling.
		avatarLayout.setTag(screenname);
		screenName.setTag(screenname);
		// A null screen name shows the anonymous_user string instead of an empty view.
		screenName.setText(screenname == null ? screenName.getResources().getString(R.string.anonymous_user) : screenname);
		
		actionTime.setText(Utils.calcDisplayTime(updateEntry.getActionTime()));
		
		updateTypeDesc.setText(typeDescId);
		
		imageLoader.displayAvatar(actionUser.getImageName(), avatar);

		displaySpecific(position, updateEntry, imageLoader,
				itemImageDisplayPolicy, hideSourceSite, isHideDisplayTime);
	}
	
	@Override
	public void updateResources(SkinMode skinMode){
		Utils.updateViewBackgroundResource(layoutItem, 
				R.drawable.round_corner_item_single_bg_normal, 
				R.drawable.round_corner_item_single_bg_normal_night, skinMode);
		
		Utils.updateViewBackgroundResource(avatarBorder, 
				R.drawable.avatar_round_border, 
				R.drawable.avatar_round_border_night, skinMode);
		
		Utils.updateTextColor(screenName, 
				R.color.color_14, 
				R.color.color_9, skinMode);
		
		Utils.updateTextColor(updateTypeDesc, 
				R.color.color_14, 
				R.color.color_9, skinMode);
		
		Utils.updateTextColor(actionTime, 
				R.color.color_14, 
				R.color.color_9, skinMode);
	}

	/**
	 * Receives all of display's arguments unchanged, including the hide flags, which this base
	 * class does not use itself.
	 */
	protected abstract void displaySpecific(int position, MobileUpdateEntry updateEntry,
			ImageLoader imageLoader, ImageDisplayPolicy itemImageDisplayPolicy,
			boolean hideSourceSite, boolean isHideDisplayTime);

}
