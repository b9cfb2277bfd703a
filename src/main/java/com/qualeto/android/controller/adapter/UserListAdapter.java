/*
 * Shows user rows with a follow state that can change locally without changing the MobileUserInfo
 * objects. diff holds users whose state was toggled, and the shown state is the stored flag
 * inverted for users in diff. setUsers replaces the list and clears diff. addUsers appends to the
 * list and keeps diff.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UserListAdapter extends BaseAdapter {

	public static enum UserListType {
		RELATION, LIKER
	}

	private Context context;
	private List<MobileUserInfo> userInfos;
	private MobileUser loginUser;
	private ImageLoader imageLoader;

	private UserListType type;

	/**
	 * Depends on MobileUser's equals and hashCode to find toggled users.
	 */
	private Set<MobileUser> diff;

	public UserListAdapter(Context context, UserListType type,
			MobileUser loginUser, ImageLoader imageLoader) {
		this.context = context;
		this.type = type;
		this.loginUser = loginUser;
		this.imageLoader = imageLoader;
		this.userInfos = new ArrayList<MobileUserInfo>();
		
		diff = new HashSet<MobileUser>();
	}

	/**
	 * Appends into the current list, which after setUsers is the caller's own list, so that list
	 * also grows.
	 */
	public void addUsers(List<MobileUserInfo> userInfos) {
		this.userInfos.addAll(userInfos);
		notifyDataSetChanged();
	}
	
	/**
	 * diff is cleared because the new list's flags are taken as current.
	 */
	public void setUsers(List<MobileUserInfo> userInfos){
		this.userInfos = userInfos;
		diff.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<MobileUserInfo> getUsers(){
		return this.userInfos;
	}

	@Override
	public int getCount() {
		return userInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return userInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewFriendItem newFriendItem;

		if (convertView == null) {
			convertView = View.inflate(context, R.layout.user_item, null);

			newFriendItem = new NewFriendItem(convertView);
			
			convertView.setTag(newFriendItem);
		} else {
			newFriendItem = (NewFriendItem) convertView.getTag();
		}

		MobileUserInfo userInfo = userInfos.get(position);
		
		MobileUser user = userInfo.getUser();
		// Example: the stored flag is true and the user is in diff, so false is shown; a second
		// toggle removes the user and true is shown again.
		boolean isFollowed = diff.contains(user) ? !userInfo.isFollowed() : userInfo.isFollowed();
		
		newFriendItem.display(context,
				imageLoader,
				user,
				userInfo.getDetail(),
				isFollowed,
				userInfo.getUser().equals(loginUser) || type == UserListType.LIKER);
		
		newFriendItem.updateSkins(imageLoader.skinMode());

		return convertView;
	}

	/**
	 * Toggles membership, so an even number of calls for a user cancels out, then redraws.
	 */
	public void updateFollowed(MobileUser user) {
		if(diff.contains(user)){
			diff.remove(user);
		} else {
			diff.add(user);
		}
		
		notifyDataSetChanged();
	}
}
