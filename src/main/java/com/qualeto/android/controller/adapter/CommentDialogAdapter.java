/*
 * Shows a comment thread as a chat-style dialog whose rows alternate sides by position: even rows
 * show the avatar on the left, odd rows on the right. The bubble background is chosen from the
 * side, from the day or night mode reported by the ImageLoader, and from whether the commenter
 * equals the login user. Screen names and the comment detail are set as view tags, so code holding
 * those views can read them. Colours and borders come from updateResources, which SkinViewHolder
 * calls through updateSkins.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.TextUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;

import roboguice.RoboGuice;

public class CommentDialogAdapter extends ArrayAdapter<MobileCommentDetail> {
    private LayoutInflater mInflater;
    private ImageLoader imageLoader;
    /**
     * A pixel margin placed on the side of the bubble away from the avatar.
     */
    private int itemEndMargin;
    private MobileUser loginUser;

    public CommentDialogAdapter(Context context, ArrayList<MobileCommentDetail> resource, MobileUser loginUser) {
        // The resource id 0 is never used for inflation because getView inflates its own layout.
        super(context, 0, resource);
        mInflater = LayoutInflater.from(context);
        imageLoader = RoboGuice.getInjector(context).getInstance(ImageLoader.class);
        itemEndMargin = context.getResources().getDimensionPixelOffset(R.dimen.comment_dialog_item_end_margin);
        this.loginUser = loginUser;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CommentDialogItemHolder vholder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dialog_list_item, parent, false);
            vholder = new CommentDialogItemHolder(convertView);
            convertView.setTag(vholder);

        } else {
            vholder = (CommentDialogItemHolder)convertView.getTag();
        }
        MobileCommentDetail detail = getItem(position);
        MobileUser user = detail.getComment().getUser();
        String userScreenName = user.getScreenName();
        // Sides follow the position, not the user: rows 0 and 2 are left and rows 1 and 3 are
        // right, even for the same commenter.
        if (position % 2 == 0) {
            vholder.avatarLayoutLeft.setVisibility(View.VISIBLE);
            vholder.avatarLayoutRight.setVisibility(View.GONE);
            // Only the avatar layout that is shown carries the screen name tag.
            vholder.avatarLayoutLeft.setTag(userScreenName);
            imageLoader.displayAvatar(detail.getComment().getUser().getImageName(), vholder.avatarLeft);
            if(imageLoader.isDayMode()) {
                // Four backgrounds per side: the login user's own bubble or another user's, each
                // in a day and a night version.
                vholder.contentContainer.setBackgroundResource(detail.getComment().getUser().equals(loginUser) ?
                        R.drawable.dialog_mine_bg_left : R.drawable.dialog_bg_left);
            } else {
                vholder.contentContainer.setBackgroundResource(detail.getComment().getUser().equals(loginUser) ?
                        R.drawable.dialog_mine_bg_left_night : R.drawable.dialog_bg_left_night);
            }
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)vholder.contentContainer.getLayoutParams();
            // The margins are reset on every bind because a recycled row may come from the other
            // side; an even row gets 0 on the left and itemEndMargin on the right.
            param.setMargins(0, 0, itemEndMargin, 0);
        } else {
            vholder.avatarLayoutRight.setVisibility(View.VISIBLE);
            vholder.avatarLayoutLeft.setVisibility(View.GONE);
            vholder.avatarLayoutRight.setTag(userScreenName);
            imageLoader.displayAvatar(detail.getComment().getUser().getImageName(), vholder.avatarRight);
            if(imageLoader.isDayMode()) {
                vholder.contentContainer.setBackgroundResource(detail.getComment().getUser().equals(loginUser) ?
                        R.drawable.dialog_mine_bg_right : R.drawable.dialog_bg_right);
            } else {
                vholder.contentContainer.setBackgroundResource(detail.getComment().getUser().equals(loginUser) ?
                        R.drawable.dialog_mine_bg_right_night : R.drawable.dialog_bg_right_night);
            }
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)vholder.contentContainer.getLayoutParams();
            param.setMargins(itemEndMargin, 0, 0, 0);
        }
        // A null screen name shows the anonymous string, while the tag keeps the null.
        vholder.screenName.setText(userScreenName == null ?
                getContext().getResources().getString(R.string.anonymous_user) : userScreenName);
        vholder.screenName.setTag(userScreenName);
        vholder.createTime.setText(Utils.calcDisplayTime(detail.getComment().getCommentTime()));
        TextUtil.setDialogCommentContent(vholder.comment, detail.getComment().getContent());
        // The like count is formatted with the login user's liked state and the current skin.
        TextUtil.setNum(vholder.numLikes, detail.getLikeCount(), detail.isLikedByLogin(), imageLoader.skinMode());
        // The whole detail is kept on the bubble so code holding that view can get the comment
        // back.
        vholder.contentContainer.setTag(detail);
        vholder.updateSkins(imageLoader.skinMode());
        return convertView;
    }

    private static final class CommentDialogItemHolder extends SkinViewHolder {
        FrameLayout avatarLayoutRight;
        ImageView avatarRight;
        ImageView avatarRightBorder;
        FrameLayout avatarLayoutLeft;
        ImageView avatarLeft;
        ImageView avatarLeftBorder;
        TextView screenName;
        TextView createTime;
        TextView comment;
        TextView numLikes;
        RelativeLayout container;
        RelativeLayout contentContainer;

        CommentDialogItemHolder(View view) {
            super(view);
            avatarLayoutRight = (FrameLayout) view.findViewById(R.id.avatar_layout_right);
            avatarRight = (ImageView) view.findViewById(R.id.avatar_right);
            avatarRightBorder = (ImageView) view.findViewById(R.id.avatar_border_right);
            avatarLayoutLeft = (FrameLayout) view.findViewById(R.id.avatar_layout_left);
            avatarLeft = (ImageView) view.findViewById(R.id.avatar_left);
            avatarLeftBorder = (ImageView) view.findViewById(R.id.avatar_border_left);
            screenName = (TextView) view.findViewById(R.id.screen_name);
            createTime = (TextView) view.findViewById(R.id.create_time);
            comment = (TextView) view.findViewById(R.id.comment);
            numLikes = (TextView) view.findViewById(R.id.num_likes);
            // The row's root view is itself the container, so the layout's root must be a
            // RelativeLayout.
            container = (RelativeLayout) view;
            contentContainer = (RelativeLayout) view.findViewById(R.id.content_container);
        }

        @Override
        protected void updateResources(SkinMode skinMode) {
            Utils.updateViewBackgroundResource(container, R.color.list_bg_color, R.color.color_6, skinMode);
            Utils.updateViewBackgroundResource(avatarRightBorder, R.drawable.avatar_border,
                    R.drawable.avatar_border_night, skinMode);
            Utils.updateViewBackgroundResource(avatarLeftBorder, R.drawable.avatar_border,
                    R.drawable.avatar_border_night, skinMode);
            Utils.updateTextColor(screenName, R.color.comment_screen_name, R.color.color_9, skinMode);
            Utils.updateTextColor(comment, R.color.color_14, R.color.color_4, skinMode);
            Utils.updateTextColor(createTime, R.color.color_10, R.color.color_9, skinMode);
            Utils.updateTextColor(numLikes, R.color.color_8, R.color.color_9, skinMode);
        }
    }
}
