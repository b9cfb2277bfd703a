/*
 * Builds the rows of a notification list. Each row shows the acting user's round avatar, a
 * relative time, and a description made of spans appended to a SectionClickableTextView. getView
 * reuses row views through a NotificationItem holder kept in the view's tag. It clears the reused
 * description and then appends the user name, which opens that user's screen. Next comes fixed
 * text chosen by notification type and, for article types, a clickable article span. Day/night
 * resources are refreshed through the holder after the content is bound.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.android.view.SectionClickableTextView.ColorSpan;
import com.qualeto.android.view.SectionClickableTextView.SectionClickableSpan;
import com.qualeto.model.domain.mobile.MobileArticleNotification;
import com.qualeto.model.domain.mobile.MobileNotification;

import java.util.ArrayList;
import java.util.List;

public class NotificationMoreListAdapter extends BaseAdapter {
	private Context context;
	private ImageLoader imageLoader;

	/**
	 * Starts as an empty list so getCount returns 0 before setNotifications is called.
	 */
	private List<MobileNotification> notifications;

	public NotificationMoreListAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
		this.notifications = new ArrayList<MobileNotification>();
	}
	
	/**
	 * Keeps the caller's list rather than a copy, so later changes to that list show up on the
	 * next redraw; a null list makes getCount throw.
	 */
	public void setNotifications(List<MobileNotification> notifications){
		this.notifications = notifications;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids are not stable when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationItem notificationItem;

		// A new row gets its holder stored as the view's tag; a recycled row takes its holder back
		// from that tag.
		if (convertView == null) {
			convertView = View.inflate(context,
					R.layout.notification_more_list_item, null);
			notificationItem = new NotificationItem(convertView);
			convertView.setTag(notificationItem);
		} else {
			notificationItem = (NotificationItem) convertView.getTag();
			// append adds to existing text, so without this reset a recycled row would show the
			// previous row's description followed by the new one.
			notificationItem.description.setText("");
		}

		MobileNotification notification = notifications.get(position);

		imageLoader.displayRoundAvatar(notification.getEventUser()
				.getImageName(), notificationItem.avatar);
		notificationItem.creationTime.setText(Utils.calcDisplayTime(notification.getTime()));

		Intent userIntent = Utils.createIntent(context, R.string.uri_user_component,
				BaseUserActivity.createBundle(notification.getEventUser().getScreenName()));
		// Stays null for notifications that are not MobileArticleNotification; only article cases
		// below use it.
		Intent articleIntent = null;
		if(notification instanceof MobileArticleNotification){
			articleIntent = BaseArticleActivity.createDefaultIntent(context, 
					new ArticleInfo(((MobileArticleNotification) notification).getItem()));
		}
		
		notificationItem.description.append(notification.getEventUser()
				.getScreenName(), new SectionClickableSpan(context,
				R.color.notification_more_list_item_text_clickable, userIntent));
		
		// Fixed text is color_14 in DAY skin and color_4 in any other skin.
		final int textColor = imageLoader.skinMode() == SkinMode.DAY ? R.color.color_14 : R.color.color_4;
		// The AT, COMMENT_LIKE, COMMENT and ITEM_LIKE cases cast to MobileArticleNotification, so
		// those types must arrive as that class or the cast throws. FOLLOW adds only fixed text,
		// and any unlisted type leaves just the user name.
		switch (notification.getType()) {
		case AT:
			notificationItem.description.append(" @了我 ", new ColorSpan(context, textColor));
			notificationItem.description.append(((MobileArticleNotification) notification).getItem().getMetadata(),
	    			new SectionClickableSpan(context, R.color.notification_more_list_item_text_clickable, articleIntent));
			break;
		case COMMENT_LIKE:
			// The article title is placed between two fixed-text spans, giving name, text, title,
			// text.
			notificationItem.description.append(" 喜欢了我对 ", new ColorSpan(context, textColor));
			notificationItem.description.append(((MobileArticleNotification) notification).getItem().getMetadata(),
	    			new SectionClickableSpan(context, R.color.notification_more_list_item_text_clickable, articleIntent));
			notificationItem.description.append(" 的评论 ", new ColorSpan(context, textColor));
			break;
		case COMMENT:
			notificationItem.description.append(" 评论了 ", new ColorSpan(context, textColor));
			notificationItem.description.append(((MobileArticleNotification) notification).getItem().getMetadata(),
	    			new SectionClickableSpan(context, R.color.notification_more_list_item_text_clickable, articleIntent));
			break;
		case FOLLOW:
			notificationItem.description.append(" 关注了我", new ColorSpan(context, textColor));
			break;
		case ITEM_LIKE:
			notificationItem.description.append(" 喜欢了 ", new ColorSpan(context, textColor));
			notificationItem.description.append(((MobileArticleNotification) notification).getItem().getMetadata(),
	    			new SectionClickableSpan(context, R.color.notification_more_list_item_text_clickable, articleIntent));
			break;
		}
		
		// Stores the event user's screen name on the avatar view, where click code can read it.
		notificationItem.avatar.setTag(notification.getEventUser().getScreenName());
		
		// Runs after binding; the holder skips the resource change when the recorded skin already
		// matches.
		notificationItem.updateSkins(imageLoader.skinMode());

		return convertView;
	}
	
	/**
	 * Holds the row's views, found once per inflated row, so recycled rows avoid repeated
	 * findViewById calls.
	 */
	private static class NotificationItem extends SkinViewHolder{
		private RelativeLayout itemLayout;
		private ImageView avatar;
		private SectionClickableTextView description;
		private TextView creationTime;
		
		public NotificationItem(View convertView) {
			super(convertView);
			
			itemLayout = (RelativeLayout) convertView.findViewById(R.id.item_layout);
			avatar = (ImageView) convertView.findViewById(R.id.avatar);
			description = (SectionClickableTextView) convertView.findViewById(R.id.description);
			creationTime = (TextView) convertView.findViewById(R.id.creation_time);
		}

		/**
		 * Only the item_layout background changes with the skin; span colors are chosen at bind
		 * time instead.
		 */
		@Override
		protected void updateResources(SkinMode skinMode) {
			Utils.updateViewBackgroundResource(itemLayout, 
					R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night, skinMode);
		}
	}
}
