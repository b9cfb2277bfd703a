/*
 * Holds four unread counters that callers set one at a time and reset together with clear. It is
 * Serializable, so a whole count can be stored or passed as one object.
 */
package com.qualeto.android.model.domain;

import java.io.Serializable;

public class UnreadNotificationCount implements Serializable {
	private static final long serialVersionUID = 4525284475850146223L;
	/**
	 * These two counters are protected so a subclass can sum them directly.
	 */
	protected int numNotification;
	protected int numMsg;
	private int numFriendNotification;
	private int numFollowNotification;

	public int getNumNotification() {
		return numNotification;
	}

	public void setNumNotification(int numNotification) {
		this.numNotification = numNotification;
	}

	public int getNumMsg() {
		return numMsg;
	}

	public void setNumMsg(int numMsg) {
		this.numMsg = numMsg;
	}

	public int getNumFriendNotification() {
		return numFriendNotification;
	}

	public void setNumFriendNotification(int numFriendNotification) {
		this.numFriendNotification = numFriendNotification;
	}
	
	public int getNumFollowNotification() {
		return numFollowNotification;
	}
	
	public void setNumFollowNotification(int numFollowNotification) {
		this.numFollowNotification = numFollowNotification;
	}
	
	/**
	 * Adds notifications, messages and follow notifications but not friend notifications, so 2, 1
	 * and 4 give 7 whatever numFriendNotification holds.
	 */
	public int getNotificationCount() {
		return numNotification + numMsg + numFollowNotification ;
	}
	
	public void clear() {
		numNotification = 0;
		numMsg = 0;
		numFriendNotification = 0;
		numFollowNotification = 0;
	}
}
