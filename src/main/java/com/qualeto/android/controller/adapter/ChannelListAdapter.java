/*
 * Drives a channel list with two row kinds: a null entry in the channel list becomes a subtitle
 * row, and any other entry becomes a channel row with icon, name and, for the notification channel
 * only, an unread count. The current channel's row gets the selected background, the selected icon
 * and white text; the others get the normal look and the dim colour. Changing the current channel
 * or the notification count, or calling add, refreshes the list at once. setChannels only swaps
 * the list.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.domain.ChannelItem;
import com.qualeto.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChannelListAdapter extends BaseAdapter {
    private static final int TYPE_SUBTITLE = 1;
    private static final int TYPE_ITEM     = 0;
    private LayoutInflater factory;
    private List<ChannelItem> channels;
    /**
     * Both text colours are resolved once here and reused for every row.
     */
    private int white;
    private int dimTitle;
    private ChannelItem currentChannel;
    private int notificationCount;

    public ChannelListAdapter(Context context) {
        factory = LayoutInflater.from(context);
        channels = new ArrayList<ChannelItem>();
        white = context.getResources().getColor(android.R.color.white);
        dimTitle = context.getResources().getColor(R.color.dim_title);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public ChannelItem getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks a subtitle, so the channel list may hold nulls between channels.
        return getItem(position) == null ? TYPE_SUBTITLE : TYPE_ITEM;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        int type = getItemViewType(position);
        if (convertView == null) {
            switch (type) {
                case TYPE_ITEM:
                    convertView = factory.inflate(R.layout.channel_list_item, parent, false);
                    ChannelItemViewHoder viewHolder = new ChannelItemViewHoder(convertView);
                    // The holder goes under a keyed tag because the plain tag is set to the row's
                    // ChannelItem below, which lets code holding the view read the channel back.
                    convertView.setTag(R.id.view_tag, viewHolder);
                    break;
                case TYPE_SUBTITLE:
                    convertView = factory.inflate(R.layout.channel_list_subtitle, parent, false);
                    break;
            }
        }
        // Subtitle rows have no holder and nothing is bound to them.
        if (type != TYPE_SUBTITLE) {
            ChannelItem channelItem = getItem(position);
            convertView.setTag(channelItem);
            ChannelItemViewHoder viewHolder = (ChannelItemViewHoder) convertView.getTag(R.id.view_tag);
            viewHolder.channelName.setText(channelItem.getName());
            // Only the notification channel shows the count; every other row hides it, because a
            // recycled row may still show one.
            if(channels.get(position).equals(ChannelItem.NOTIFICATION)) {
                Utils.setViewNum(viewHolder.notificatoinCount, notificationCount);
            } else {
                viewHolder.notificatoinCount.setVisibility(View.GONE);
            }
            // Each channel row is set to one of two full states (background, icon, text colour),
            // so a recycled row never keeps the other state's look.
            if (channelItem.equals(currentChannel)) {
                convertView.setBackgroundResource(R.drawable.dim_list_item_bg_selected);
                viewHolder.image.setImageResource(channelItem.getSeletedResId());
                viewHolder.channelName.setTextColor(white);
            } else {
                convertView.setBackgroundResource(R.drawable.dim_list_item_bg);
                viewHolder.image.setImageResource(channelItem.getNormalResId());
                viewHolder.channelName.setTextColor(dimTitle);
            }
        }
        return convertView;
    }

    /**
     * add inserts into whatever list is set here, so that list must support add at an index.
     */
    public void setChannels(List<ChannelItem> channels) {
        this.channels = channels;
    }

    public void setCurrentChannel(ChannelItem currentChannel) {
        this.currentChannel = currentChannel;
        this.notifyDataSetChanged();
    }

    public void setNotificationCount(int notificationCount) {
        this.notificationCount = notificationCount;
        this.notifyDataSetChanged();
    }

    public void add(int location, ChannelItem channelItem) {
        channels.add(location, channelItem);
        notifyDataSetChanged();
    }

    public ChannelItem getCurrentChannel() {
        return currentChannel;
    }

    /**
     * Caches a channel row's icon, name and unread count views so that they are looked up only
     * once per inflated row.
     */
    private static final class ChannelItemViewHoder {
        private ImageView image;
        private TextView channelName;
        private TextView notificatoinCount;

        private ChannelItemViewHoder(View view) {
            image = (ImageView)view.findViewById(R.id.image);
            channelName = (TextView) view.findViewById(R.id.name);
            notificatoinCount= (TextView) view.findViewById(R.id.unread_notification_count);
        }
    }
}
