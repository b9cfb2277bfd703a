/*
 * Represents a feed entry for a posted comment, with an optional pointer to the comment it replies
 * to. Unlike the like entries, it reads the acting user, action time and item from the comment
 * itself. commentDetail and its comment must therefore be set before any of these accessors is
 * called.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileCommentUpdateEntry extends MobileUpdateEntry {
		
	private MobileCommentDetail commentDetail;
	/**
	 * This is the only field with a setter, so the replied-to comment can be attached after
	 * construction. toString copes with it being null.
	 */
	private MobileCommentDetail repliedCommentDetail;
	
	MobileCommentUpdateEntry() {
		// empty
	}

	public MobileCommentUpdateEntry(boolean ignoredByLoginUser, MobileCommentDetail commentDetail,
			MobileCommentDetail repliedCommentDetail) {
		super(ignoredByLoginUser);
		this.commentDetail = commentDetail;
		this.repliedCommentDetail = repliedCommentDetail;
	}
	
	public MobileCommentDetail getCommentDetail() {
		return commentDetail;
	}

	public MobileCommentDetail getRepliedCommentDetail() {
		return repliedCommentDetail;
	}
	
	public void setRepliedCommentDetail(MobileCommentDetail repliedCommentDetail) {
		this.repliedCommentDetail = repliedCommentDetail;
	}

	@Override
	public MobileUser getActionUser() {
		return commentDetail.getComment().getUser();
	}

	@Override
	public Date getActionTime() {
		return commentDetail.getComment().getCommentTime();
	}
	
	@Override
	public MobileItem getItem() {
		return commentDetail.getComment().getItem();
	}

	@Override
	public String toString() {
		return "MobileCommentUpdateEntry [commentDetail=" + commentDetail
				+ ", repliedCommentDetail=" + repliedCommentDetail
				+ ", toString()=" + super.toString() + "]";
	}
}
