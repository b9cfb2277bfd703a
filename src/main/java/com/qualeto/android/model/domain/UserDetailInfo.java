/*
 * Bundles a user, their detail record, both follow directions, their groups and their prompts into
 * one result object. After construction only following can change; every other field keeps its
 * constructor value.
 */
package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.MobilePrompt;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.domain.mobile.MobileUserDetail;
import com.qualeto.model.domain.mobile.MobileUserGroup;

import java.util.List;

public class UserDetailInfo {
	private MobileUser user;
	private MobileUserDetail userDetail;
	/**
	 * Both follow flags are boxed Booleans, so null is a third state apart from false, and
	 * unboxing a null one throws NullPointerException.
	 */
	private Boolean following;
	private Boolean followed;
	
	/**
	 * Both lists are stored as given, without copying.
	 */
	private List<MobileUserGroup> groups;
	private List<MobilePrompt> prompts;

	UserDetailInfo() {
	}

	public UserDetailInfo(MobileUser user, MobileUserDetail userDetail,
			Boolean following,
			Boolean followed,
			List<MobileUserGroup> groups,
			List<MobilePrompt> prompts) {
		this.user = user;
		this.userDetail = userDetail;
		this.following = following;
		this.followed = followed;
		this.groups = groups;
		this.prompts = prompts;
	}
	
	public MobileUser getUser() {
		return user;
	}

	public MobileUserDetail getUserDetail() {
		return userDetail;
	}

	public void setFollowing(Boolean following) {
		this.following = following;
	}

	public Boolean getFollowing() {
		return following;
	}

	public Boolean getFollowed() {
		return followed;
	}

	public List<MobileUserGroup> getGroups() {
		return groups;
	}
	
	public List<MobilePrompt> getPrompts() {
		return prompts;
	}
	

	@Override
	public String toString() {
		return "UserDetailInfo [user=" + user + ", userDetail=" + userDetail
				+ ", following=" + following + ", followed=" + followed
				+ ", groups=" + groups + ", prompts=" + prompts + "]";
	}
	
}
