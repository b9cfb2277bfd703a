/*
 * Notification aggregate adapter that supplies its own view holder. Each update row's content
 * starts with the replying user's screen name, styled by appendUserSpan with the highlight color,
 * then a colon separator, and then the base class appends the rest.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileComment;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentNotificationGroup;
import com.qualeto.model.domain.mobile.MobileUser;

public class NotificationAggregateAdapter extends BaseNotificationAggregateAdapter {

	public NotificationAggregateAdapter(Context context,ImageLoader imageLoader) {
		super(context,imageLoader);
	}
	
	@Override
	protected NotificationAggregateView createNotificationAggregateView(View convertView) {
		return new NotificationAggregateViewV2(convertView);
	}
	
	private class NotificationAggregateViewV2 extends NotificationAggregateView{
	    NotificationAggregateViewV2(View view) {
	    	super(view);
	    }
		
		@Override
		public void displayUpdateItem(NotificationUpdateItem updateItem,MobileCommentNotificationGroup commentNotificationGroup) {
			MobileCommentDetail commentDetail = commentNotificationGroup.getDetail();
			MobileComment comment = commentDetail.getComment();
			MobileUser replyUser = comment.getUser();
            appendUserSpan(updateItem.content, replyUser.getScreenName(),R.color.highlight_clickable,false);
			updateItem.content.append(" : ");
			super.displayUpdateItem(updateItem,commentNotificationGroup);
		}
	}
}
