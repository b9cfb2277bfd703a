/*
 * Represents one update-feed entry for a like on a comment. It stores the liked comment's details,
 * the user who liked it and the like time, and answers the shared MobileUpdateEntry accessors from
 * those fields. The item is found through the comment rather than stored.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileCommentLikeUpdateEntry extends MobileUpdateEntry {
	
	private MobileCommentDetail commentDetail;
	private MobileUser userLikeIt;
	private Date likedTime;
	
	/**
	 * Leaves every field null, so getItem on an instance built this way throws
	 * NullPointerException until the fields are filled.
	 */
	MobileCommentLikeUpdateEntry() {
		// empty
	}

	public MobileCommentLikeUpdateEntry(boolean ignoredByLoginUser, MobileCommentDetail commentDetail,
			MobileUser userLikeIt, Date likedTime) {
		super(ignoredByLoginUser);
		this.commentDetail = commentDetail;
		this.userLikeIt = userLikeIt;
		this.likedTime = likedTime;
	}
	
	public MobileCommentDetail getCommentDetail() {
		return commentDetail;
	}

	@Override
	public MobileUser getActionUser() {
		return userLikeIt;
	}

	@Override
	public Date getActionTime() {
		return likedTime;
	}
	
	@Override
	public MobileItem getItem() {
		// Follows commentDetail to its comment and then to the item, so commentDetail and its
		// comment must both be non-null.
		return commentDetail.getComment().getItem();
	}

	@Override
	public String toString() {
		return "MobileCommentLikeUpdateEntry [commentDetail=" + commentDetail
				+ ", userLikeIt=" + userLikeIt + ", likedTime=" + likedTime
				+ ", toString()=" + super.toString() + "]";
	}
}
