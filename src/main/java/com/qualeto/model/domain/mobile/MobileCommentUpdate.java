/*
 * A MobileUpdate about a comment. The id, acting user and action time go to the MobileUpdate
 * constructor, and only the comment is kept here.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileCommentUpdate extends MobileUpdate {
	
	private MobileComment comment;
	
	MobileCommentUpdate() {
		// EMPTY
	}

	public MobileCommentUpdate(String id, MobileUser user, Date actionTime,
			MobileComment comment) {
		super(id, user, actionTime);
		this.comment = comment;
	}

	public MobileComment getComment() {
		return comment;
	}

	@Override
	public String toString() {
		return "MobileCommentUpdate [comment=" + comment + ", toString()="
				+ super.toString() + "]";
	}
}
