/*
 * Fills an update-feed row for a posted comment. The row shows the comment text with a leading
 * reply address stripped, an optional block quoting the comment it replied to, and a bottom title
 * from the item's metadata. The constructor looks up the views once and sets the type description.
 * displaySpecific fills the views for each entry, and updateResources adds this row's day and
 * night backgrounds and colours after the base item's.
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
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class BaseCommentUpdateItem extends UpdateItem {
	private TextView commentContent;
	private LinearLayout repliedCommentLayout;
	private TextView repliedCommentContent;
	private TextView commentBottomTitle;

	public BaseCommentUpdateItem(View view) {
		super(view);
		commentContent = (TextView) view.findViewById(R.id.comment_content);
		repliedCommentLayout = (LinearLayout) view
				.findViewById(R.id.replied_comment_layout);
		repliedCommentContent = (TextView) view
				.findViewById(R.id.replied_comment_content);
		commentBottomTitle = (TextView) view.findViewById(R.id.bottom_title);
		setTypeDescId(R.string.update_comment_desc);
	}

	@Override
	protected void displaySpecific(int position, MobileUpdateEntry updateEntry,
			ImageLoader imageLoader, ImageDisplayPolicy displayPolicy,
			boolean hideSourceSite, boolean hideDisplayTime) {
		// The entry must be a MobileCommentUpdateEntry or the cast throws ClassCastException.
		MobileCommentUpdateEntry commentUpdateEntry = (MobileCommentUpdateEntry) updateEntry;
		// Null when the comment is not a reply; that case hides the quote block below.
		MobileCommentDetail toCommentDetail = commentUpdateEntry
				.getRepliedCommentDetail();
		MobileCommentDetail commentDetail = commentUpdateEntry
				.getCommentDetail();
		// 使用replaceFirst()而不是split()确保只去掉comment content开头的第一个回复
        String commentStr = commentDetail.getComment().getContent()
                .replaceFirst("^@([\\p{InCJK_Unified_Ideographs}\\p{Alnum}_-]+)([:\uff1a]\\s*)", "");
		// commentStr has one leading '@name:' prefix removed. The name is made of CJK ideographs,
		// ASCII letters or digits, '_' or '-', and the colon is ASCII or fullwidth, followed by
		// any spaces. So '@amy: thanks' becomes 'thanks', while text that does not start with that
		// prefix is unchanged.
		TextUtil.setCommentContent(commentContent,
				commentStr, null);
		if (toCommentDetail != null) {
			// Visibility is set in both branches, so the block's state never depends on what this
			// view showed before.
			repliedCommentLayout.setVisibility(View.VISIBLE);
			// The replied comment's detail is kept on the quote block so it can be read back from
			// that view.
			repliedCommentLayout.setTag(toCommentDetail);
			MobileComment repliedComment = toCommentDetail.getComment();
			TextUtil.setCommentContent(repliedCommentContent,
					repliedComment.getContent(), repliedComment.getUser()
							.getScreenName());
		} else {
			repliedCommentLayout.setVisibility(View.GONE);
		}
		commentBottomTitle.setText(commentUpdateEntry.getItem().getMetadata());
		// The row position goes on the title and the comment detail on the content view, so each
		// can be read back from its view.
		commentBottomTitle.setTag(position);
		commentContent.setTag(commentDetail);
	}
	
	@Override
	public void updateResources(SkinMode skinMode) {
		// The base item's skin is applied first, then this row's backgrounds and text colours.
		super.updateResources(skinMode);
		Utils.updateViewBackgroundResource(commentContent, R.drawable.comment_text_bg, R.drawable.comment_text_bg_night, skinMode);
		Utils.updateViewBackgroundResource(repliedCommentLayout, R.drawable.update_reply_comment_bg, R.drawable.update_reply_comment_bg_night, skinMode);
		Utils.updateViewBackgroundResource(commentBottomTitle, R.drawable.update_item_title_bg, R.drawable.update_item_title_bg_night, skinMode);
		Utils.updateTextColor(commentContent, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(repliedCommentContent, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(commentBottomTitle, R.color.color_14, R.color.color_4, skinMode);
	}
}
