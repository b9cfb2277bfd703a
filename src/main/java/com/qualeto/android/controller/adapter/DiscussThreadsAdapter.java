/*
 * List adapter for discussion threads. Each row is laid out through a DiscussThreadItem kept in
 * the view tag, and every thumbnail is sized to the padded screen width at a 1.75:1 ratio.
 * setImageDisplayPolicy must be called before rows are drawn. Replacing or appending threads
 * notifies the list so it redraws.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.domain.ImageDisplayPolicy;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileDiscussThreadInfo;

import java.util.ArrayList;
import java.util.List;

public class DiscussThreadsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<MobileDiscussThreadInfo> discussThreadsInfos;
    private ImageLoader imageLoader;
    private ImageDisplayPolicy displayPolicy;
    private int screenWidth;
    private int imageWidth;

    public DiscussThreadsAdapter(Context context, ImageLoader imageLoader, int screenWidth) {
        this.imageLoader = imageLoader;
        this.screenWidth = screenWidth;
        inflater = LayoutInflater.from(context);
        discussThreadsInfos = new ArrayList<MobileDiscussThreadInfo>();
        Resources res = context.getResources();
        // A 1080-pixel screen with container padding 16 and item padding 12 gives 1080 - 28 * 2 =
        // 1024 pixels.
        imageWidth = screenWidth - (res.getDimensionPixelSize(R.dimen.discussion_thread_container_padding) + res.getDimensionPixelSize(R.dimen.discussion_thread_item_padding)) * 2;
    }

    public void setImageDisplayPolicy(ImageDisplayPolicy displayPolicy) {
        this.displayPolicy = displayPolicy;
    }

    @Override
    public int getCount() {
        return discussThreadsInfos.size();
    }

    @Override
    public MobileDiscussThreadInfo getItem(int position) {
        return discussThreadsInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not tied to a particular thread.
        return position;
    }

    /**
     * Returns the live list, not a copy, so changes made through it need notifyDataSetChanged to
     * show.
     */
    public List<MobileDiscussThreadInfo> getDiscussThreadsInfos() {
        return discussThreadsInfos;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiscussThreadItem discussThreadItem;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.discuss_thread_item, null);
            // Height is the width divided by 1.75 and truncated: 1024 / 1.75 = 585.14 becomes 585.
            discussThreadItem = new DiscussThreadItem(convertView, imageWidth, (int) (imageWidth / 1.75f));
            convertView.setTag(discussThreadItem);
        } else {
            discussThreadItem = (DiscussThreadItem) convertView.getTag();
        }
        discussThreadItem.display(imageLoader, getItem(position), displayPolicy, screenWidth);
        return convertView;
    }

    public void setDiscussThreadInfos(List<MobileDiscussThreadInfo> discussThreadsInfos) {
        // The list is kept by reference, and addDiscussThreadInfos later calls addAll on it, so it
        // must be mutable.
        this.discussThreadsInfos = discussThreadsInfos;
        notifyDataSetChanged();
    }

    public void addDiscussThreadInfos(List<MobileDiscussThreadInfo> discussThreadsInfos) {
        // Appends a further page of threads in place onto the current list.
        this.discussThreadsInfos.addAll(discussThreadsInfos);
        notifyDataSetChanged();
    }
}
