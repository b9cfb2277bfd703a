/*
 * Names the kinds of push message, each with its type name string and, for every constant except
 * RECONNECTION, a notification id resource.
 */
package com.qualeto.android.model.domain;

import com.qualeto.android.commons.R;

public enum PushType {
	NEWS(R.id.push_news, "news"),
	NOTIFICATION(R.id.push_notification, "notification"),
	GENERIC(R.id.push_generic, "generic"),
	LINK(R.id.push_link, "link"),
	/**
	 * Built with the one-argument constructor, so its notificationId() returns 0.
	 */
	RECONNECTION("reconnection");
	
	private int notificationId;
	private String typeName;
	
	private PushType(String typeName) {
		this.typeName = typeName;
	}
	
	private PushType(int notificationId, String typeName) {
		this(typeName);
		this.notificationId = notificationId;
	}

	public int notificationId() {
		return notificationId;
	}
	
	public String typeName() {
		return typeName;
	}
	
}
