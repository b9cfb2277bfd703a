/*
 * Adapter for a private message conversation. It keeps messages in a LinkedList, gets its
 * ImageLoader from the RoboGuice injector, and compares each message's sender with the login user
 * to choose a side. Messages from the login user get the right-hand bubble and the sender avatar
 * slot; other messages get the left-hand bubble and the receiver avatar slot. The image loader's
 * day mode decides between the day and night bubble art. Each add or delete method calls
 * notifyDataSetChanged after changing the list, and row views are recycled through a
 * MessageDetailItem stored in each view's tag.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobilePrivateMsg;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.LinkedList;
import java.util.List;

import roboguice.RoboGuice;

public class MessageDetailListAdapter extends BaseAdapter {

    private Context context;
    private List<MobilePrivateMsg> privateMsgs;
    private MobileUser loginUser;
    private ImageLoader imageLoader;

    public MessageDetailListAdapter(Context context, MobileUser loginUser) {
        this.context = context;
        this.privateMsgs = new LinkedList<MobilePrivateMsg>();
        this.loginUser = loginUser;
        imageLoader = RoboGuice.getInjector(context).getInstance(ImageLoader.class);
    }

    /**
     * A batch is inserted at the front in its own order: existing [C] plus batch [A, B] gives [A,
     * B, C].
     */
    public void addPrivateMsg(List<MobilePrivateMsg> privateMsgs) {
        this.privateMsgs.addAll(0, privateMsgs);
        notifyDataSetChanged();
    }

    /**
     * A single message is appended at the end, below those already shown.
     */
    public void addPrivateMsg(MobilePrivateMsg privateMsg) {
        this.privateMsgs.add(privateMsg);
        notifyDataSetChanged();
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException, and every later message shifts
     * down by one index.
     */
    public void delete(int position) {
        this.privateMsgs.remove(position);
        notifyDataSetChanged();
    }

    public String getIdByIndex(int index) {
        return this.privateMsgs.get(index).getId();
    }

    @Override
    public int getCount() {
        return privateMsgs.size();
    }

    @Override
    public Object getItem(int position) {
        return privateMsgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        MobilePrivateMsg privateMsg = privateMsgs.get(position);
        // Ownership depends on MobileUser.equals, so a sender equal to loginUser is treated as the
        // viewer's own message.
        boolean isOwner = privateMsg.getSender().equals(loginUser);

        MessageDetailItem item;
        if (convertView == null){
            convertView = View.inflate(context, R.layout.message_detail_item, null);
            item = new MessageDetailItem(convertView);
            convertView.setTag(item);
        } else{
            item = (MessageDetailItem) convertView.getTag();
        }

        MobileUser sender = privateMsg.getSender();
        item.messageContent.setText(privateMsg.getContent());
        item.messageTimestamp.setText(Utils.calcDisplayTime(privateMsg.getCreationTime()));
        // Tagging the container with the row position links it back to privateMsgs.
        item.contentContainer.setTag(position);
        // Each branch sets both avatar layouts, because a recycled row may still show the other
        // side's layout.
        if (isOwner) {
            item.contentContainer.setBackgroundResource(imageLoader.isDayMode() ? R.drawable.dialog_bg_right
                    : R.drawable.dialog_bg_right_night);
            item.senderAvatarLayout.setVisibility(View.VISIBLE);
            item.receiverAvatarLayout.setVisibility(View.GONE);
            imageLoader.displayAvatar(sender.getImageName(), item.senderAvatar);
        } else {
            item.contentContainer.setBackgroundResource(imageLoader.isDayMode() ? R.drawable.dialog_bg_left
                    : R.drawable.dialog_bg_left_night);
            item.senderAvatarLayout.setVisibility(View.GONE);
            item.receiverAvatarLayout.setVisibility(View.VISIBLE);
            imageLoader.displayAvatar(sender.getImageName(), item.receiverAvatar);
        }
        // updateSkins runs on every bind, not only on creation, so recycled rows are passed the
        // current skin mode too.
        item.updateSkins(imageLoader.skinMode());
        return convertView;
    }

    /**
     * Holder for one message row. Both avatar slots exist in the layout, and getView shows one of
     * them.
     */
    private static class MessageDetailItem extends SkinViewHolder {
        private ImageView receiverAvatar;
        private ImageView receiverAvatarBorder;
        private FrameLayout receiverAvatarLayout;
        private TextView messageContent;
        private ImageView senderAvatar;
        private ImageView senderAvatarBorder;
        private FrameLayout senderAvatarLayout;
        private TextView messageTimestamp;
        private RelativeLayout contentContainer;

        public MessageDetailItem(View view) {
            super(view);
            receiverAvatar = (ImageView) view.findViewById(R.id.receiver_avatar);
            receiverAvatarBorder = (ImageView) view.findViewById(R.id.receiver_avatar_border);
            receiverAvatarLayout = (FrameLayout) view.findViewById(R.id.receiver_avatar_layout);
            messageContent = (TextView) view.findViewById(R.id.message_content);
            senderAvatar = (ImageView) view.findViewById(R.id.sender_avatar);
            senderAvatarBorder = (ImageView) view.findViewById(R.id.sender_avatar_border);
            senderAvatarLayout = (FrameLayout) view.findViewById(R.id.sender_avatar_layout);
            messageTimestamp = (TextView) view.findViewById(R.id.message_timestamp);
            contentContainer = (RelativeLayout) view.findViewById(R.id.content_container);
        }

        @Override
        protected void updateResources(SkinMode skinMode) {
            Utils.updateViewBackgroundResource(receiverAvatarBorder, R.drawable.avatar_border, R.drawable.avatar_border_night, skinMode);
            Utils.updateViewBackgroundResource(senderAvatarBorder, R.drawable.avatar_border, R.drawable.avatar_border_night, skinMode);
            Utils.updateTextColor(messageContent, R.color.color_14, R.color.color_4, skinMode);
            Utils.updateTextColor(messageTimestamp, R.color.color_8, R.color.color_9, skinMode);
        }
    }
}
