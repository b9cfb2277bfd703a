/*
 * Bundles a user with two follow flags, the user's groups and the detailed counts. All are set by
 * the constructor, and only followed can change later, through setFollowed.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileUserInfo {
	private MobileUser user;
	
	private boolean following;
	private boolean followed;
	private List<MobileUserGroup> groups;
	
	private MobileUserDetail detail;
	
	/**
	 * Leaves user, groups and detail null and both flags false.
	 */
	MobileUserInfo(){
		
	}
	
	public MobileUserInfo(MobileUser user, boolean following,
			boolean followed, List<MobileUserGroup> groups, MobileUserDetail detail) {
		super();
		this.user = user;
		this.following = following;
		this.followed = followed;
		this.groups = groups;
		this.detail = detail;
	}

	public MobileUser getUser() {
		return user;
	}

	public boolean isFollowing() {
		return following;
	}

	public boolean isFollowed() {
		return followed;
	}

	/**
	 * The only mutator in the class, so followed can be updated after construction while following
	 * stays as built.
	 */
	public void setFollowed(boolean followed) {
		this.followed = followed;
	}

	public List<MobileUserGroup> getGroups() {
		return groups;
	}

	public MobileUserDetail getDetail() {
		return detail;
	}

	@Override
	public String toString() {
		return "MobileUserInfo [user=" + user + ", following=" + following
				+ ", followed=" + followed + ", groups=" + groups
				+ ", detail=" + detail + "]";
	}
}
