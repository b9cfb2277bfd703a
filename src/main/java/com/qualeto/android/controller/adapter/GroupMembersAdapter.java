/*
 * List adapter showing group members with a round avatar, screen name and description. A private
 * holder kept in each row's tag means the views are looked up once per inflated row. The list
 * passed in is used directly and extended in place by addUsers; both addUsers and setUsers redraw
 * the list.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.List;

public class GroupMembersAdapter extends BaseAdapter {
    private List<MobileUser> users;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public GroupMembersAdapter(Context context, ImageLoader imageLoader, List<MobileUser> users) {
        this.imageLoader = imageLoader;
        // The list is kept by reference and addUsers calls addAll on it, so it must be non-null
        // and mutable.
        this.users = users;
        inflater = LayoutInflater.from(context);
    }

    public void addUsers(List<MobileUser> moreUsers) {
        users.addAll(moreUsers);
        notifyDataSetChanged();
    }

    public void setUsers(List<MobileUser> users) {
        this.users = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public Object getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupMemberItem groupMemberItem;
        if (convertView == null) {
            // The parent is passed so the root's layout params are resolved, and false leaves
            // attaching the row to the list view.
            convertView = inflater.inflate(R.layout.user_list_item, parent, false);
            groupMemberItem = new GroupMemberItem(convertView);
            convertView.setTag(groupMemberItem);
        } else {
            groupMemberItem = (GroupMemberItem) convertView.getTag();
        }
        MobileUser user = users.get(position);
        imageLoader.displayRoundAvatar(user.getImageName(), groupMemberItem.avatar);
        groupMemberItem.screenName.setText(user.getScreenName());
        groupMemberItem.description.setText(user.getDescription());
        // The screen name is tagged on both the avatar and the whole row so either click handler
        // can identify the member.
        groupMemberItem.avatar.setTag(user.getScreenName());
        groupMemberItem.container.setTag(user.getScreenName());
        return convertView;
    }

    /**
     * A static holder keeps no reference to the adapter; it only caches the row's child views.
     */
    private static class GroupMemberItem {
        private LinearLayout container;
        private ImageView avatar;
        private TextView screenName;
        private TextView description;

        private GroupMemberItem(View convertView) {
            container = (LinearLayout) convertView.findViewById(R.id.container);
            avatar = (ImageView) convertView.findViewById(R.id.avatar);
            screenName = (TextView) convertView.findViewById(R.id.screen_name);
            description = (TextView) convertView.findViewById(R.id.description);
        }
    }
}
