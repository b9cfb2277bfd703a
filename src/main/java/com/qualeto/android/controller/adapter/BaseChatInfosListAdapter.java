/*
 * Backs a list of private chat conversations that starts with one fixed header row, followed by
 * one row per chat. List positions are shifted by one. Position 0 is inflated by getFirstItem, and
 * position p maps to chatInfos index p - 1, which is also the index that deleteChatByChatIndex and
 * getFriendNameByChatIndex expect. Each chat row shows the other party of the conversation, found
 * by comparing the message's receiver with the login user. Each row also reapplies the current
 * skin mode through its view holder.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobilePrivateMsgChatInfo;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;

public class BaseChatInfosListAdapter extends BaseAdapter {

	/**
	 * Compared with equals against each message's receiver to decide which side of the
	 * conversation is the other user.
	 */
	private MobileUser loginUser;
	private LayoutInflater factory;
	private List<MobilePrivateMsgChatInfo> chatInfos;
	private Context context;
	private ImageLoader imageLoader;

	/**
	 * Caches the row's child views so a recycled row skips findViewById; updateResources switches
	 * backgrounds and text colours between the day and night resource of each pair.
	 */
	private static class MessageListItem extends SkinViewHolder {
		private TextView screenName;
		private ImageView avatar;
		private TextView timestamp;
		private TextView chatCount;
		private TextView content;
		private RelativeLayout contentLayout;
		public MessageListItem(View view) {
			super(view);
			contentLayout = (RelativeLayout) view.findViewById(R.id.layout_content);
			screenName = (TextView) view.findViewById(R.id.screen_name);
			avatar = (ImageView) view.findViewById(R.id.avatar);
			content = (TextView) view.findViewById(R.id.content);
			chatCount = (TextView) view.findViewById(R.id.total_count);
			timestamp = (TextView) view.findViewById(R.id.creation_time);
		}
		@Override
		protected void updateResources(SkinMode skinMode) {
			Utils.updateViewBackgroundResource(contentLayout, R.drawable.round_corner_item_single_bg, R.drawable.round_corner_item_single_bg_night, skinMode);
			Utils.updateTextColor(screenName, R.color.color_14, R.color.color_4, skinMode);
			Utils.updateTextColor(chatCount, R.color.color_8, R.color.color_9, skinMode);
			Utils.updateTextColor(timestamp, R.color.color_8, R.color.color_9, skinMode);
			Utils.updateTextColor(content, R.color.color_14, R.color.color_4, skinMode);
		}
	}

	public BaseChatInfosListAdapter(Context context,MobileUser loginUser,ImageLoader imageLoader) {
		this.context = context;
		this.loginUser = loginUser;
		this.imageLoader = imageLoader;
		this.chatInfos = new ArrayList<MobilePrivateMsgChatInfo>();
		this.factory = LayoutInflater.from(context);
	}
	
	/**
	 * chatIndex is an index into chatInfos, not a list position: with the header in front, list
	 * position 3 is chat index 2. The list view is refreshed right away.
	 */
	public void deleteChatByChatIndex(int chatIndex) {
		this.chatInfos.remove(chatIndex);
		this.notifyDataSetChanged();
	}
	
	public String getFriendNameByChatIndex(int chatIndex) {
		MobilePrivateMsg privateMsg = this.chatInfos.get(chatIndex).getPrivateMsg();
		MobileUser friendUser = null;
		// If the login user received the message, the friend is the sender; otherwise the friend
		// is the receiver. getView uses the same rule.
		if (privateMsg.getReceiver().equals(loginUser)) {
			friendUser = privateMsg.getSender();
		}else {
			friendUser = privateMsg.getReceiver();
		}
		return friendUser.getScreenName();
	}

	@Override
	public int getCount() {
		// One extra row for the header, so an empty chat list still shows the header alone (count
		// 1).
		return chatInfos.size()+1;
	}

	@Override
	public MobilePrivateMsgChatInfo getItem(int position) {
		return chatInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The header row gets id -1 and each chat row gets its chat index, e.g. position 1 gives
		// id 0.
		return position - 1;
	}

	/**
	 * Returns the adapter's own list, so changes made through it change what the adapter shows.
	 */
	public List<MobilePrivateMsgChatInfo> getChatInfos() {
		return chatInfos;
	}

	/**
	 * Replaces the list reference without calling notifyDataSetChanged, unlike
	 * deleteChatByChatIndex.
	 */
	public void setChatInfos(List<MobilePrivateMsgChatInfo> chatInfos) {
		this.chatInfos = chatInfos;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// The header is inflated anew on every call and never given a tag here, so convertView is
		// ignored for it.
		if (position==0) {
			view = getFirstItem(parent, imageLoader.skinMode());
		}else {
			MessageListItem holder;
			// A missing tag means the recycled view is the untagged header, which has none of the
			// chat row's views, so a fresh row is inflated instead.
			if (view == null || view.getTag() == null) {
				view = factory.inflate(R.layout.chat_info, parent, false);
				holder = new MessageListItem(view);
				view.setTag(holder);
			} else {
				holder = (MessageListItem) view.getTag();
			}
			// Shift by one to skip the header: list position 1 shows chatInfos.get(0).
			MobilePrivateMsgChatInfo chatInfo = getItem(position-1);
			MobileUser friendUser = chatInfo.getPrivateMsg().getReceiver();
			if (friendUser.equals(loginUser)) {
				friendUser = chatInfo.getPrivateMsg().getSender();
			}
			
			String friendScreenName = friendUser.getScreenName();
			imageLoader
				.displayRoundAvatar(friendUser.getImageName(), holder.avatar);
			holder.screenName.setText(friendScreenName);
			holder.timestamp.setText(Utils.calcDisplayTime(chatInfo
				.getPrivateMsg().getCreationTime()));
			holder.content.setText(chatInfo.getPrivateMsg().getContent());
			holder.chatCount.setText(context.getString(R.string.chat_count,
				chatInfo.getTotalCount()));
			// Stores the friend's screen name on the avatar view so it can be read back from that
			// view.
			holder.avatar.setTag(friendScreenName);
			holder.updateSkins(imageLoader.skinMode());
		}
		return view;
	}
	
	/**
	 * Protected so a subclass can supply another header; the skin mode argument is not used here.
	 */
	protected View getFirstItem(ViewGroup parent, SkinMode skinMode) {
		return factory.inflate(R.layout.send_private_msg_view, parent, false);
	}
}
