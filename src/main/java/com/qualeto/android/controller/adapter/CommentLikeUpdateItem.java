/*
 * Binds a comment-like update row: the base class fills the shared parts, and this class adds the
 * like count of the liked comment in a TextView inflated from a ViewStub.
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
import com.qualeto.model.domain.mobile.MobileCommentLikeUpdateEntry;
import com.qualeto.model.domain.mobile.MobileUpdateEntry;

public class CommentLikeUpdateItem extends BaseCommentLikeUpdateItem {
    private TextView likedCommentNumLikes;

    public CommentLikeUpdateItem(View convertView) {
        super(convertView);
        // The stub is inflated once, when the row's holder is built, because inflating replaces
        // the stub in the hierarchy and a second lookup would find nothing.
        ViewStub stub = (ViewStub) convertView.findViewById(R.id.comment_stub);
        // The stub's layout must have a TextView as its root for this cast to hold.
        likedCommentNumLikes = (TextView) stub.inflate();
    }

    @Override
    protected void displaySpecific(int position, MobileUpdateEntry updateEntry, ImageLoader imageLoader, ImageDisplayPolicy imageDisplayPolicy, boolean hideSourceSite, boolean hideDisplayTime) {
        // The shared parts are bound first, then the count specific to this row.
        super.displaySpecific(position, updateEntry, imageLoader, imageDisplayPolicy, hideSourceSite, hideDisplayTime);
        // The cast relies on this item only ever getting MobileCommentLikeUpdateEntry entries.
        MobileCommentDetail displayCommentDetail = ((MobileCommentLikeUpdateEntry) updateEntry).getCommentDetail();
        TextUtil.setNum(likedCommentNumLikes, displayCommentDetail.getLikeCount(),
                displayCommentDetail.isLikedByLogin(), imageLoader.skinMode());
    }

}
