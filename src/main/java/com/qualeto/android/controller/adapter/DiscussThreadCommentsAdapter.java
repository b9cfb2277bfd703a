/*
 * List adapter for a thread's comments. It holds the entry list and works out two image widths
 * from the screen width and padding dimensions. Each row is drawn by a DiscussThreadCommentItem,
 * created once per inflated view and fetched again through the view tag. setImageDisplayPolicy
 * must be called before rows are drawn, because the policy is passed straight to display.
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
import com.qualeto.model.domain.mobile.MobileDiscussCommentEntry;

import java.util.ArrayList;
import java.util.List;

public class DiscussThreadCommentsAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<MobileDiscussCommentEntry> discussThreadComments;
    private ImageLoader imageLoader;
    private ImageDisplayPolicy displayPolicy;
    private String loginUserScreenName;
    private int screenWidth;
    private int imageLayoutWidth;
    private int repledImageLayoutWidth;

    public DiscussThreadCommentsAdapter(Context context, String loginUserScreenName, ImageLoader imageLoader, int screenWidth) {
        this.imageLoader = imageLoader;
        this.screenWidth = screenWidth;
        this.loginUserScreenName = loginUserScreenName;
        inflater = LayoutInflater.from(context);
        discussThreadComments = new ArrayList<MobileDiscussCommentEntry>();
        Resources res = context.getResources();
        // Takes both paddings off each side: a 1080-pixel screen with container padding 16 and
        // item padding 12 gives 1080 - (16 + 12) * 2 = 1024.
        imageLayoutWidth = screenWidth - (res.getDimensionPixelSize(R.dimen.discussion_thread_container_padding) + res.getDimensionPixelSize(R.dimen.discussion_thread_item_padding)) * 2;
        // The quoted image also loses the container padding on both sides: 1024 - 16 * 2 = 992 in
        // the example above.
        repledImageLayoutWidth = imageLayoutWidth - res.getDimensionPixelSize(R.dimen.discussion_thread_container_padding) * 2;
    }

    public void setImageDisplayPolicy(ImageDisplayPolicy displayPolicy) {
        this.displayPolicy = displayPolicy;
    }

    @Override
    public int getCount() {
        return discussThreadComments.size();
    }

    @Override
    public MobileDiscussCommentEntry getItem(int position) {
        return discussThreadComments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when entries are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiscussThreadCommentItem discussThreadCommentItem;
        if (convertView == null) {
            // Inflating without a parent means the layout root's own layout params are not applied
            // against the list.
            convertView = inflater.inflate(R.layout.discuss_thread_comment_item, null);
            discussThreadCommentItem = new DiscussThreadCommentItem(convertView, loginUserScreenName, imageLayoutWidth, repledImageLayoutWidth);
            convertView.setTag(discussThreadCommentItem);
        } else {
            discussThreadCommentItem = (DiscussThreadCommentItem) convertView.getTag();
        }
        // display runs for new and reused rows alike, since a reused row still shows another
        // entry's content.
        discussThreadCommentItem.display(imageLoader, getItem(position), displayPolicy, screenWidth);
        return convertView;
    }

    /**
     * The caller's list is kept by reference and no change notification is sent here, so the
     * caller must notify the adapter to redraw.
     */
    public void setDiscussCommentEntries(List<MobileDiscussCommentEntry> discussThreadComments) {
        this.discussThreadComments = discussThreadComments;
    }

    public boolean removeDiscussCommentEntry(MobileDiscussCommentEntry commentEntry) {
        // Removes by equals and returns false if the entry is absent; the caller must notify the
        // adapter for the list to redraw.
        return discussThreadComments.remove(commentEntry);
    }
}
