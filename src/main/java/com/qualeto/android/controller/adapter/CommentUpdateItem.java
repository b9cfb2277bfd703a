/*
 * Extends the base comment update row with like counts for the comment and, when there is one, for
 * the comment it replies to. Both count views come from view stubs inflated in the constructor.
 * displaySpecific lets the base class draw the shared parts first, then fills the two counts.
 */
package com.qualeto.android.controller.adapter;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileCommentUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class CommentUpdateItem extends BaseCommentUpdateItem {
    private TextView commentNumLikes;
    private TextView repliedCommentNumLikes;

    public CommentUpdateItem(View convertView) {
        super(convertView);
        // A ViewStub can be inflated only once because inflating replaces it in the hierarchy, so
        // the returned TextView is kept in a field and reused whenever the row is recycled.
        ViewStub commentStub = (ViewStub) convertView.findViewById(R.id.comment_stub);
        commentNumLikes = (TextView) commentStub.inflate();
        ViewStub repliedCommentStub = (ViewStub) convertView.findViewById(R.id.replied_comment_stub);
        repliedCommentNumLikes = (TextView) repliedCommentStub.inflate();
    }

    @Override
    protected void displaySpecific(int position, MobileUpdateEntry updateEntry, ImageLoader imageLoader, ImageDisplayPolicy displayPolicy, boolean hideSourceSite, boolean hideDisplayTime) {
        super.displaySpecific(position, updateEntry, imageLoader, displayPolicy, hideSourceSite, hideDisplayTime);
        // The cast assumes this item is only paired with comment update entries; any other
        // MobileUpdateEntry subtype throws ClassCastException.
        MobileCommentUpdateEntry mobileCommentUpdateEntry = (MobileCommentUpdateEntry) updateEntry;
        MobileCommentDetail displayCommentDetail = mobileCommentUpdateEntry.getCommentDetail();
        MobileCommentDetail repliedCommentDetail = mobileCommentUpdateEntry.getRepliedCommentDetail();
        // The skin mode from the image loader and whether the logged-in user liked the comment are
        // passed along with the count, so its styling can follow both.
        TextUtil.setNum(commentNumLikes, displayCommentDetail.getLikeCount(), displayCommentDetail.isLikedByLogin(), imageLoader.skinMode());
        // With no replied comment, the replied like-count view is left as it is.
        if (repliedCommentDetail != null) {
            TextUtil.setNum(repliedCommentNumLikes, repliedCommentDetail.getLikeCount(), repliedCommentDetail.isLikedByLogin(), imageLoader.skinMode());
        }
    }
}
