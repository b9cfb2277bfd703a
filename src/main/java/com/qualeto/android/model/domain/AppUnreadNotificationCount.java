/*
 * Adds two discussion-reply counters to the base unread counts and offers two totals, one from
 * inherited notification and message counts and one from replies; clear resets both layers.
 */
package com.qualeto.android.model.domain;

public class AppUnreadNotificationCount extends UnreadNotificationCount {

	private int numUnreadThreadReplies;
	private int numUnreadCommentReplies;

	/**
	 * Sums only the inherited numNotification and numMsg, leaving follow, friend and reply counts
	 * out; 3 notifications and 2 messages give 5.
	 */
	public int getUnreadNotificationCount() {
		return numNotification + numMsg;
	}

	public int getNumUnreadThreadReplies() {
		return numUnreadThreadReplies;
	}

	public int getNumUnreadCommentReplies() {
		return numUnreadCommentReplies;
	}

	public void setNumUnreadThreadReplies(int numUnreadThreadReplies) {
		this.numUnreadThreadReplies = numUnreadThreadReplies;
	}

	public void setNumUnreadCommentReplies(int numUnreadCommentReplies) {
		this.numUnreadCommentReplies = numUnreadCommentReplies;
	}

	public int getDiscussGroupNotificationCount() {
		return numUnreadThreadReplies + numUnreadCommentReplies;
	}
	
	@Override
	public void clear() {
		super.clear();
		numUnreadThreadReplies = 0;
		numUnreadCommentReplies = 0;
	}

}
