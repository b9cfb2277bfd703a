/*
 * Fills comment rows from MobileCommentDetail using the inherited context, imageLoader and
 * commentDetails list. A row gets the author's avatar and name, a relative time, the like count
 * and liked state, and the comment text. Each match of the @-mention pattern in that text becomes
 * a clickable span that opens the user's screen. removeComment and addFirstComment change the list
 * and then notify the adapter.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.Intent;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.controller.task.SendCustomReportTask;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.SectionClickableTextView;
import com.qualeto.android.view.SectionClickableTextView.SectionClickableSpan;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

public class SiteCommentListAdapter extends CommentListAdapter<MobileCommentDetail> {
    
    public SiteCommentListAdapter(Context context) {
    	super(context);
    }
    
    @Override
    protected void displayComment(MobileCommentDetail commentDetail, CommentItemHolder vHolder) {
    	MobileUser user = commentDetail.getComment().getUser();
    	String userScreenName = user.getScreenName();
    	imageLoader.displayRoundAvatar(user.getImageName(), vHolder.avatar);
    	vHolder.avatar.setTag(userScreenName);
    	
    	// A null screen name shows the anonymous_user string, while both tags still hold null.
    	vHolder.screenName.setText(userScreenName == null ? context.getResources().getString(R.string.anonymous_user) : userScreenName);
    	
    	vHolder.screenName.setTag(userScreenName);
    	vHolder.creationTime.setText(Utils.calcDisplayTime(commentDetail.getComment().getCommentTime()));
    	TextUtil.setNum(vHolder.numLikes, commentDetail.getLikeCount(),
				commentDetail.isLikedByLogin(), imageLoader.skinMode());
    	
		// The comment view is built with append, so it is emptied first to drop the text of a
		// recycled row.
		vHolder.comment.setText("");

		// Match offsets below refer to this trimmed string, not the raw content.
		String pureContent = commentDetail.getComment().getContent().trim();
		
		// start marks the end of the last match. For a match spanning 3 to 8, characters 0 to 3 go
		// in as plain text, then the mention span, and start becomes 8 for the next match.
		Matcher atMatcher = TextUtil.AT_SCREEN_NAME_PATTERN.matcher(pureContent);
		int start = 0;
		while (atMatcher.find()) {
			vHolder.comment.append(pureContent.substring(start, atMatcher.start()));

			// Only capture group 1 of the pattern becomes the name, shown with a leading "@" added
			// by appendUserSpan.
			appendUserSpan(vHolder.comment, atMatcher.group(1),
					R.color.highlight_at_user, true);

			start = atMatcher.end();
		}
		// Appends the text after the last match, or the whole comment when nothing matched.
		vHolder.comment.append(pureContent.substring(start));
		
		vHolder.comment.setTag(commentDetail);
		vHolder.container.setTag(commentDetail);
    }
    
    /**
     * Builds a user-screen intent for the name and appends it as a clickable span, prefixed by "@"
     * when needAt is true.
     */
    private void appendUserSpan(SectionClickableTextView tv, String screenName, int clickableColorId, boolean needAt){
    	Intent intent = Utils.createIntent(context, R.string.uri_user_component,
				BaseUserActivity.createBundle(screenName));
		tv.append((needAt ? "@" : "") + screenName,
				new SectionClickableSpan(context, clickableColorId, intent));
    }

	/**
	 * Removes only the first comment whose id equals the given id. Calling remove on the list
	 * during iteration is safe here only because the loop breaks at once and the iterator is never
	 * advanced again. The adapter is notified even when no id matched.
	 */
	public void removeComment(String id) {
		for (Iterator<MobileCommentDetail> iterator = commentDetails.iterator(); iterator
				.hasNext();) {
			MobileCommentDetail next = iterator.next();
			if (next.getComment().getId().equals(id)) {
				commentDetails.remove(next);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void addFirstComment(MobileCommentDetail mobileCommentDetail) {
		// A null list sends a custom report with an exception and a flag telling whether
		// imageLoader is null, then starts a new list so the comment can still be added.
		if (commentDetails == null) {
			{
				Map<String, Object> objectMap = new HashMap<String, Object>();
				objectMap.put("imageLoader is null", imageLoader == null);
				new SendCustomReportTask().execute(objectMap, new NullPointerException(
						context.getPackageName() + "SiteCommentListAdapter.NullPointerException"), Thread
						.currentThread());
			}
			commentDetails = new ArrayList<MobileCommentDetail>();
		}
		// Index 0 puts the new comment at the top of the list.
		commentDetails.add(0, mobileCommentDetail);
		notifyDataSetChanged();
	}
}
