/*
 * Pairs one comment's details with the users who liked it. The list passed in is kept and returned
 * as the same reference, with no copy taken.
 */
package com.qualeto.model.domain.mobile;

import java.util.List;

public class MobileCommentNotificationGroup {
	private MobileCommentDetail detail;
	private List<MobileUser> likedUsers;
	
	MobileCommentNotificationGroup() {
		// emtpy
	}
	
	public MobileCommentNotificationGroup(MobileCommentDetail detail,
			List<MobileUser> likedUsers) {
		this.detail = detail;
		this.likedUsers = likedUsers;
	}
	
	public MobileCommentDetail getDetail() {
		return detail;
	}
	
	public List<MobileUser> getLikedUsers() {
		return likedUsers;
	}
}
