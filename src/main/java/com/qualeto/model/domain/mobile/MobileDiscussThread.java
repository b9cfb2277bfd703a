/*
 * Represents a thread within a discussion group, with its author, title, content, optional image,
 * comment count, creation and last-comment times, and a pinned flag. Fields are set once by the
 * constructor and exposed through getters only.
 */
package com.qualeto.model.domain.mobile;

import java.util.Date;

public class MobileDiscussThread {
	
	private String id;
	private MobileDiscussGroup group;
	private MobileUser user;
	private String title;
	private String content;
	private MobileImage image;
	/**
	 * Stored as int but returned as long by getNumComments, so the read value matches the long
	 * counts in MobileDiscussGroupInfo.
	 */
	private int numComments;
	private Date creationTime;
	private Date lastCommentTime;
	private boolean pinned;
	
	MobileDiscussThread() {
		// for jackson
	}

	/**
	 * The parameter order differs from the field order: numComments comes before image. Swapping
	 * them does not compile, because int and MobileImage are different types.
	 */
	public MobileDiscussThread(String id, MobileDiscussGroup group,
			MobileUser user, String title, String content, int numComments,
			MobileImage image, Date creationTime, Date lastCommentTime, boolean pinned) {
		this.id = id;
		this.group = group;
		this.user = user;
		this.title = title;
		this.content = content;
		this.image = image;
		this.numComments = numComments;
		this.creationTime = creationTime;
		this.lastCommentTime = lastCommentTime;
		this.pinned = pinned;
	}

	public String getId() {
		return id;
	}

	public MobileDiscussGroup getGroup() {
		return group;
	}

	public MobileUser getUser() {
		return user;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
	
	public MobileImage getImage() {
		return image;
	}

	public Date getCreationTime() {
		return creationTime;
	}

	public Date getLastCommentTime() {
		return lastCommentTime;
	}
	
	/**
	 * Widens the int field on read, so a stored 42 is returned as 42L.
	 */
	public long getNumComments() {
		return numComments;
	}
	
	public boolean isPinned() {
		return pinned;
	}

	@Override
	public String toString() {
		return "MobileDiscussThread [id=" + id + ", group=" + group
				+ ", user=" + user + ", title=" + title + ", content="
				+ content + ", image=" + image + ", numComments=" + numComments
				+ ", creationTime=" + creationTime + ", lastCommentTime="
				+ lastCommentTime + ", pinned=" + pinned + "]";
	}
}
