/*
 * Builds the header of a user profile list: it inflates the user_header_view layout into itself,
 * fills it from a UserDetailInfo and reskins it for day or night. displayUserInfo sets the avatar,
 * name, description, counters, social account logos and, for users other than the logged-in one,
 * the follow button. The current skin mode is kept in a field so updateRelationButton can pick the
 * matching drawable after updateSkins changes it. Subclasses decide how the avatar is shown.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.ThemeChanger;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;

import java.net.URLEncoder;
import java.util.Map;

public abstract class BaseUserListViewHeader extends RelativeLayout implements ThemeChanger {
	private RelativeLayout userHeaderView;
	private RelativeLayout avatarLayout;
	private ImageView avatar;
	private TextView screenName;
	private TextView description;
	private TextView numLikes;
	private TextView numFollowings;
	private TextView numFans;
	private TextView numCommentLikesByOthers;
	private ImageView sina;
	private ImageView qq;
	private ImageView netease;
	private ImageView sohu;
	private ImageButton button;
	private TextView buttonText;
	private SkinMode skinMode;
	
	/**
	 * Protected so subclasses can work with the follow notification count view directly.
	 */
	protected TextView followNotificationCountView; 
	
	public BaseUserListViewHeader(Context context, SkinMode skinMode) {
		super(context);
		this.skinMode = skinMode;
		initView(context, skinMode);
	}
	
	private void initView(Context context, SkinMode skinMode)
	{
		// Full width, with the height wrapped to the inflated content.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Inflated without a parent and added below; the findViewById lookups must follow addView
		// because they search this layout's children.
		userHeaderView = (RelativeLayout) LayoutInflater.from(context)
				.inflate(R.layout.user_header_view, null);
		
		// DAY uses color_13; any other mode uses color_15.
		userHeaderView.setBackgroundResource(skinMode == SkinMode.DAY ? R.color.color_13 : R.color.color_15);
		addView(userHeaderView, lp);
		avatarLayout = (RelativeLayout) findViewById(R.id.avatar_layout);
		avatar = (ImageView)findViewById(R.id.avatar);
		numCommentLikesByOthers = (TextView)findViewById(R.id.num_comment_likes_by_others);
		screenName = (TextView)findViewById(R.id.screen_name);
		description = (TextView)findViewById(R.id.description);
		button = (ImageButton)findViewById(R.id.button);
		buttonText = (TextView)findViewById(android.R.id.text1);
		numLikes = (TextView)findViewById(R.id.num_likes);
		numFollowings = (TextView)findViewById(R.id.num_followings);
		numFans = (TextView)findViewById(R.id.num_fans);
		followNotificationCountView = (TextView) findViewById(R.id.follow_notification_count);
		sina = (ImageView) findViewById(R.id.sina);
		qq = (ImageView) findViewById(R.id.qq);
		netease = (ImageView) findViewById(R.id.netease);
		sohu = (ImageView) findViewById(R.id.sohu);		
	}
	
	public void displayUserInfo(Context context, ImageLoader imageLoader, UserDetailInfo userDetailInfo, boolean isLoginUser)
	{
		// The user and the user detail are dereferenced without checks, so userDetailInfo must
		// provide both.
		MobileUser user = userDetailInfo.getUser();
		imageLoader.displayAvatar(user.getImageName(), avatar, true);

		displayAvatar(imageLoader, user.getImageName(), avatar);

		screenName.setText(user.getScreenName());
		// Only a null description falls back to the default string; an empty one is shown as
		// empty.
		description.setText(user.getDescription() == null ? context.getString(R.string.default_description) : user.getDescription());
		
		MobileUserDetail userDetail = userDetailInfo.getUserDetail();
		numLikes.setText(String.valueOf(userDetail.getNumLikeActivities()));
		numFollowings.setText(String.valueOf(userDetail.getNumFollowings()));
		numFans.setText(String.valueOf(userDetail.getNumFans()));
		numCommentLikesByOthers.setText(String.valueOf(userDetail.getNumCommentLikesByOthers()));

		// Each logo is shown only when this map has a user name for its app.
		Map<MobileSocialConnectApp, String> appUserNames = userDetail.getAppUserNames();
		displaySocialConnectAppLogo(appUserNames, qq, MobileSocialConnectApp.QQ);
		displaySocialConnectAppLogo(appUserNames, sina, MobileSocialConnectApp.SINA);
		displaySocialConnectAppLogo(appUserNames, netease, MobileSocialConnectApp.NETEASE);
		displaySocialConnectAppLogo(appUserNames, sohu, MobileSocialConnectApp.SOHU);
		
		// For the logged-in user the button is left as it is.
		if (!isLoginUser)
			updateRelationButton(userDetailInfo.getFollowing());
	}

	protected abstract void displayAvatar(ImageLoader imageLoader, String imageName, ImageView avatar);


	public void updateRelationButton(boolean isFollowing)
	{
		// Following shows the cancel drawable for the current skin; not following shows btn_follow
		// in both skins.
		int resourceId = skinMode == SkinMode.DAY ? R.drawable.btn_follow_cancel : R.drawable.btn_follow_cancel_night;
		button.setImageResource(isFollowing ? resourceId : R.drawable.btn_follow);
		buttonText.setText(R.string.user_followings);
	}
	
	private void displaySocialConnectAppLogo(Map<MobileSocialConnectApp, String> appUserNames, ImageView view, MobileSocialConnectApp app)
	{
		// Apps missing from the map are set to GONE, so their logo takes no space.
		if (appUserNames.containsKey(app))
		{
			String url = app.getLink();
			// Every app but QQ gets "n/" plus the URL-encoded name, e.g. "a b" becomes "n/a+b"; QQ
			// appends the name unchanged.
			if (app != MobileSocialConnectApp.QQ)
				url += "n/" + URLEncoder.encode(appUserNames.get(app));
			else
				url += appUserNames.get(app);
			// Kept as a keyed tag so click handling can read the profile URL from the view.
			view.setTag(R.id.user_info_tag, url);
			view.setVisibility(View.VISIBLE);
		} else 
			view.setVisibility(View.GONE);
	}
	
	public TextView getFollowNotificationCountView() {
		return followNotificationCountView;
	}
	
	@Override
	public void updateSkins(SkinMode skinMode) {
		// Stored so later updateRelationButton calls choose the drawable for the new skin.
		this.skinMode = skinMode;
		// Each helper call is given the day resource, then the night resource, and the mode to
		// choose between them.
		Utils.updateViewBackgroundResource(userHeaderView, R.color.color_13, R.color.color_15, skinMode);
		Utils.updateViewBackgroundResource(avatarLayout, R.drawable.avatar_large_bg, R.drawable.avatar_large_bg_night, skinMode);
		Utils.updateImageResource(button, R.drawable.user_setting_btn, R.drawable.user_setting_btn_night, skinMode);
		buttonText.setText(R.string.settings);
		Utils.updateTextColor(screenName, R.color.color_14, R.color.color_4, skinMode);
		Utils.updateTextColor(description, R.color.color_14, R.color.color_4, skinMode);
		// The likes, followings and fans containers are looked up by id inside the header rather
		// than kept in fields.
		Utils.updateViewBackgroundResource(userHeaderView.findViewById(R.id.likes), R.drawable.user_item_btn, R.drawable.user_item_btn_night, skinMode);
		Utils.updateViewBackgroundResource(userHeaderView.findViewById(R.id.followings), R.drawable.user_item_btn, R.drawable.user_item_btn_night, skinMode);
		Utils.updateViewBackgroundResource(userHeaderView.findViewById(R.id.fans), R.drawable.user_item_btn, R.drawable.user_item_btn_night, skinMode);
		Utils.updateTextColor((TextView)userHeaderView.findViewById(R.id.num_likes_desc), R.color.user_info_btn_desc, R.color.color_4, skinMode);
		Utils.updateTextColor((TextView)userHeaderView.findViewById(R.id.num_followings_desc), R.color.user_info_btn_desc, R.color.color_4, skinMode);
		Utils.updateTextColor((TextView)userHeaderView.findViewById(R.id.num_fans_desc), R.color.user_info_btn_desc, R.color.color_4, skinMode);		
		Utils.updateViewBackgroundResource(userHeaderView.findViewById(R.id.line), R.drawable.user_line_loop_bg, R.drawable.user_line_loop_bg_night, skinMode);		
		Utils.updateTextColor(numCommentLikesByOthers, R.color.color_13, R.color.color_4, skinMode);
	}
}
