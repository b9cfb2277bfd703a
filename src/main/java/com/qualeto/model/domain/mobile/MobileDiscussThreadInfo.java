/*
 * Adds to a discussion thread an unread-comment count and the user who replied last. Only the
 * unread count has a setter, so it can be updated after construction while the thread and last
 * reply user stay fixed.
 */
package com.qualeto.model.domain.mobile;

public class MobileDiscussThreadInfo {
	
	private MobileDiscussThread thread;
	private long numUnreadComments;
	private MobileUser lastReplyUser;
	
	MobileDiscussThreadInfo() {
		// for jackson
	}

	public MobileDiscussThreadInfo(MobileDiscussThread thread,
			long numUnreadComments, MobileUser lastReplyUser) {
		this.thread = thread;
		this.numUnreadComments = numUnreadComments;
		this.lastReplyUser = lastReplyUser;
	}

	public MobileDiscussThread getThread() {
		return thread;
	}

	public long getNumUnreadComments() {
		return numUnreadComments;
	}

	public void setNumUnreadComments(long numUnreadComments) {
		this.numUnreadComments = numUnreadComments;
	}

	public MobileUser getLastReplyUser() {
		return lastReplyUser;
	}

	@Override
	public String toString() {
		return "MobileDiscussThreadInfo [thread=" + thread + ", lastReplyUser=" 
	            + lastReplyUser + ", numUnreadComments=" + numUnreadComments + "]";
	}
	
	
}
