/*
 * Row holder for a user in a friend list. It shows the avatar, the screen name, an optional
 * description, and a follow button whose image reflects the follow state and the day or night
 * mode. The four-argument display does the shared binding. The other overloads call it first, then
 * replace the name, hide the follow button for the master user, or build a description of counts
 * followed by a heart icon and a like count. The follow button carries the user as its default tag
 * and the follow flag under a separate key.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;

public class NewFriendItem extends SkinViewHolder {

    protected TextView description;
    private ImageView avatar;
    private TextView screenName;
    private ImageButton follow;
    private LinearLayout container;

    public NewFriendItem(View view) {
        super(view);
        avatar = (ImageView) view.findViewById(R.id.avatar);
        screenName = (TextView) view.findViewById(R.id.screen_name);
        description = (TextView) view.findViewById(R.id.description);
        follow = (ImageButton) view.findViewById(R.id.follow);
        container = (LinearLayout) view.findViewById(R.id.container);
    }

    public void display(ImageLoader imageLoader, MobileUser mobileUser, boolean isFollowed, String content) {
        // userId holds the screen name, so the tags below carry a screen name, not a numeric id.
        String userId = mobileUser.getScreenName();
        avatar.setTag(userId);
        screenName.setText(userId);
        container.setTag(userId);
        imageLoader.displayRoundAvatar(mobileUser.getImageName(), avatar);
        // A null content hides the description line; any other string, even an empty one, shows
        // it.
        if (content != null) {
            description.setVisibility(View.VISIBLE);
            description.setText(content);
        } else {
            description.setVisibility(View.GONE);
        }
        if (imageLoader.isDayMode()) {
            follow.setImageResource(isFollowed ? R.drawable.btn_follow_cancel : R.drawable.btn_follow);
        } else {
            follow.setImageResource(isFollowed ? R.drawable.btn_follow_cancel_night : R.drawable.btn_follow);
        }
        follow.setTag(mobileUser);
        // The follow flag goes under its own key so it does not overwrite the user stored in the
        // default tag.
        follow.setTag(R.id.user_info_tag, isFollowed);
    }

    public void display(ImageLoader imageLoader, MobileUser mobileUser, boolean isFollowed, String content, String contractName) {
        display(imageLoader, mobileUser, isFollowed, content);
        // The name is replaced after the shared bind, so the contact name is shown while the tags
        // keep the screen name.
        screenName.setText(contractName);
    }
    
    public void display(ImageLoader imageLoader, MobileUser mobileUser, boolean isFollowed, String content, boolean isMaster) {
    	display(imageLoader, mobileUser, isFollowed, content);
    	// The master user gets no follow button. Every other user's button is made visible, which
    	// also restores it on a recycled row.
    	follow.setVisibility(isMaster ? View.GONE : View.VISIBLE);
    }
    
    public void display(final Context context, final ImageLoader imageLoader, MobileUser mobileUser, MobileUserDetail mobileUserDetail, boolean isFollowed, boolean isMaster) {
        description.setText("");
        // The format string receives the following count and then the fan count, and the result
        // becomes the description before the icon and number are appended.
        display(imageLoader, mobileUser, isFollowed, String.format(context.getString(R.string.user_list_item_description), mobileUserDetail.getNumFollowings(), mobileUserDetail.getNumFans()));
        // Html.fromHtml calls this ImageGetter for the img tag, so the heart matches the skin mode
        // at bind time. The bounds are set to the drawable's intrinsic size because a drawable
        // with empty bounds draws nothing.
        description.append(Html.fromHtml("<img/>", new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
		        Drawable drawable = imageLoader.skinMode() == SkinMode.NIGHT ? context.getResources().getDrawable(R.drawable.heart_night) : context.getResources().getDrawable(R.drawable.heart);
		        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		        return drawable;
			}
		}, null));
        // The number of likes others gave to this user's comments follows the heart icon.
        description.append(String.valueOf(mobileUserDetail.getNumCommentLikesByOthers()));
        
        follow.setVisibility(isMaster ? View.GONE : View.VISIBLE);
    }
    
	@Override
	public void updateResources(SkinMode skinMode) {
        Utils.updateViewBackgroundResource(container, R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night, skinMode);
        Utils.updateTextColor(screenName, R.color.comment_screen_name, R.color.color_4, skinMode);
        Utils.updateTextColor(description, R.color.user_description, R.color.color_9, skinMode);
	}

}
