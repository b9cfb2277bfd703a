/*
 * Pairs a user with whether they are followed, fixed at construction. The constructor's followed
 * argument fills the isFollowed field that isFollowed() returns.
 */
package com.qualeto.model.domain.mobile;

public class MobileUserSearchResult {
	private MobileUser user;
	private boolean isFollowed;
	
	MobileUserSearchResult(){
		
	}
	
	public MobileUserSearchResult(MobileUser user, boolean followed) {
		super();
		this.user = user;
		isFollowed = followed;
	}

	public MobileUser getUser() {
		return user;
	}

	public boolean isFollowed() {
		return isFollowed;
	}

	@Override
	public String toString() {
		return "MobileUserSearchResult [user=" + user + ", isFollowed="
				+ isFollowed + "]";
	}
}
