/*
 * Represents a comment inside a discussion thread, identified by its own id and its thread's id. A
 * reply names the comment it answers only by id. Every field is set once by the constructor and
 * only read afterwards, since the class has no setters.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileDiscussComment {
	
	private String id;
	private String threadId;
	private MobileUser user;
	private String content;
	private MobileImage image;
	/**
	 * Holds only the id of the replied-to comment. MobileDiscussCommentEntry carries the replied
	 * comment as a full object next to this one.
	 */
	private String repliedCommentId;
	private Date creationTime;
	/**
	 * Deletion is recorded only as this flag, so a deleted comment can still be passed around and
	 * readers must check isDeleted.
	 */
	private boolean deleted;
	
	MobileDiscussComment() {
		// emtpy
	}

	public MobileDiscussComment(String id, String threadId, MobileUser user,
			String content, MobileImage image, String repliedCommentId,
			Date creationTime, boolean deleted) {
		this.id = id;
		this.threadId = threadId;
		this.user = user;
		this.content = content;
		this.image = image;
		this.repliedCommentId = repliedCommentId;
		this.creationTime = creationTime;
		this.deleted = deleted;
	}

	public String getId() {
		return id;
	}

	public String getThreadId() {
		return threadId;
	}

	public MobileUser getUser() {
		return user;
	}

	public String getContent() {
		return content;
	}
	
	public MobileImage getImage() {
		return image;
	}

	public String getRepliedCommentId() {
		return repliedCommentId;
	}

	public Date getCreationTime() {
		return creationTime;
	}
	
	public boolean isDeleted() {
		return deleted;
	}

	@Override
	public String toString() {
		return "MobileDiscussComment [id=" + id + ", threadId=" + threadId
				+ ", user=" + user + ", content=" + content + ", image="
				+ image + ", repliedCommentId=" + repliedCommentId
				+ ", creationTime=" + creationTime + ", deleted=" + deleted
				+ "]";
	}
}
