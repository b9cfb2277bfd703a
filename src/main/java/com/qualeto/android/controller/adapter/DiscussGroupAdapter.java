/*
 * Feeds a list with discussion-group rows. Each row is inflated once from the caller's layout, and
 * its child views are cached in a DiscussGroupItem kept as the view's tag. That cached row is then
 * refilled with the group's icon, name, formatted counts and last replied thread title whenever it
 * is reused. setGroupInfos replaces the whole data list and asks the list to redraw.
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
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileDiscussGroupInfo;
import com.qualeto.model.domain.mobile.MobileDiscussThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论组列表: icon, name, counts and the last replied thread of each group, in
 * the row layout given by the list's owner.
 */
public class DiscussGroupAdapter extends BaseAdapter {
    /**
     * Starts empty so getCount returns 0 before the first setGroupInfos; the list given there is
     * stored by reference and must not be null, since getCount calls size on it.
     */
    private List<MobileDiscussGroupInfo> groupInfos = new ArrayList<MobileDiscussGroupInfo>();
    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private int itemLayoutId;

    public DiscussGroupAdapter(Context context, ImageLoader imageLoader, int itemLayoutId) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.itemLayoutId = itemLayoutId;
        inflater = LayoutInflater.from(context);
    }

    public void setGroupInfos(List<MobileDiscussGroupInfo> groupInfos) {
        this.groupInfos = groupInfos;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groupInfos.size();
    }

    @Override
    public MobileDiscussGroupInfo getItem(int position) {
        return groupInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow a group when the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DiscussGroupItem item;
        if (convertView == null) {
            // Inflating against the parent without attaching lets the row take the parent's layout
            // params while the list adds the row itself.
            convertView = inflater.inflate(itemLayoutId, parent, false);
            item = new DiscussGroupItem(convertView);
            // The holder rides on the tag, so a recycled view skips the findViewById lookups.
            convertView.setTag(item);
        } else {
            item = (DiscussGroupItem) convertView.getTag();
        }
        MobileDiscussGroupInfo groupInfo = groupInfos.get(position);
        imageLoader.displayRoundCornerImage(groupInfo.getDiscussGroup().getIconUrl(), item.icon);
        item.name.setText(groupInfo.getDiscussGroup().getName());
        // The three formatted counts fill the format string's placeholders in order: members,
        // threads, comments.
        item.detail.setText(context.getString(R.string.discussion_group_detail,
                Utils.getFormatedNum(groupInfo.getNumMembers()),
                Utils.getFormatedNum(groupInfo.getNumThreads()),
                Utils.getFormatedNum(groupInfo.getNumComments())));
        MobileDiscussThread lastRepliedThread = groupInfo.getLastRepliedThread();
        // A recycled row may still have the line visible from an earlier group, so both branches
        // set visibility explicitly.
        if (lastRepliedThread == null) {
            item.lastRepliedContent.setVisibility(View.GONE);
        } else {
            item.lastRepliedContent.setText(lastRepliedThread.getTitle());
            item.lastRepliedContent.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Child views of one row, looked up once when the row is inflated.
     */
    private static class DiscussGroupItem {
        private ImageView icon;
        private TextView name;
        private TextView detail;
        private TextView lastRepliedContent;

        private DiscussGroupItem(View convertView) {
            icon = (ImageView) convertView.findViewById(R.id.icon);
            name = (TextView) convertView.findViewById(R.id.name);
            detail = (TextView) convertView.findViewById(R.id.detail);
            lastRepliedContent = (TextView) convertView.findViewById(R.id.last_replied_content);
        }
    }
}
