/*
 * Groups notifications into one list. The protected no-argument constructor starts with an empty
 * ArrayList, so size() returns 0. The public constructor stores the given list as is, so a null
 * list makes size() throw NullPointerException.
 */
package com.qualeto.model.domain.mobile;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonTypeInfo;

@JsonTypeInfo(use=JsonTypeInfo.Id.MINIMAL_CLASS)
public class MobileNotificationAggregate {
	
	private List<MobileNotification> notifications;
	
	protected MobileNotificationAggregate() {
		notifications = new ArrayList<MobileNotification>();
	}
	
	public MobileNotificationAggregate(List<MobileNotification> notifications) {
		this.notifications = notifications;
	}

	public List<MobileNotification> getNotifications() {
		return notifications;
	}
	
	public int size() {
		return notifications.size();
	}

}
