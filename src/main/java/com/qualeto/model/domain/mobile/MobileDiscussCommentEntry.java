/*
 * Pairs a discussion comment with the comment it replies to, so both can be handed over together
 * without a second lookup by repliedCommentId. The pair is fixed at construction, as there are no
 * setters.
 */
package com.qualeto.model.domain.mobile;

public class MobileDiscussCommentEntry {

	private MobileDiscussComment comment;
	private MobileDiscussComment repliedComment;
	
	MobileDiscussCommentEntry() {
		// empty for jackson
	}
	
	public MobileDiscussCommentEntry(MobileDiscussComment comment,
			MobileDiscussComment repliedComment) {
		this.comment = comment;
		this.repliedComment = repliedComment;
	}

	public MobileDiscussComment getComment() {
		return comment;
	}

	public MobileDiscussComment getRepliedComment() {
		return repliedComment;
	}

	@Override
	public String toString() {
		return "MobileDiscussCommentEntry [comment=" + comment
				+ ", repliedComment=" + repliedComment + "]";
	}
}
