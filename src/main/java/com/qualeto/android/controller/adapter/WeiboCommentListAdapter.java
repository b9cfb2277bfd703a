/*
 * Fills the shared comment row with a Weibo comment: a round Weibo avatar, the Weibo name, a
 * display time and the text. The avatar and name are tagged with the commenter's Qualeto screen
 * name, and the text and row container with the comment object, so handlers on those views can
 * find what the row refers to.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;

import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSinaComment;

public class WeiboCommentListAdapter extends CommentListAdapter<MobileSinaComment> {

    public WeiboCommentListAdapter(Context context) {
        super(context);
    }
    
    @Override
    protected void displayComment(MobileSinaComment commentDetail,
            CommentItemHolder vHolder) {
        imageLoader.displayRoundImage(commentDetail.getWeiboAvatar(), vHolder.avatar);
        // The avatar and name show the Weibo identity but carry the Qualeto screen name as their
        // tag.
        vHolder.avatar.setTag(commentDetail.getQualetoScreenName());
        vHolder.screenName.setText(commentDetail.getWeiboName());
        vHolder.screenName.setTag(commentDetail.getQualetoScreenName());
        vHolder.creationTime.setText(Utils.calcDisplayTime(commentDetail.getCommentTime()));
        vHolder.comment.setText(commentDetail.getContent());
        vHolder.comment.setTag(commentDetail);

        vHolder.container.setTag(commentDetail);
    }
}
