/*
 * Wraps a list of notification aggregates in one object.
 */
package com.qualeto.android.model.domain;

import com.qualeto.model.domain.mobile.MobileNotificationAggregate;

import java.util.ArrayList;
import java.util.List;

public class NotificationAggregatesWrapper {
	private List<MobileNotificationAggregate> notificationAggregates;

	public NotificationAggregatesWrapper() {
		this.notificationAggregates = new ArrayList<MobileNotificationAggregate>();
	}

	/**
	 * Stores the given list as passed, without copying it, so a null argument makes the getter
	 * return null; the no-arg constructor starts from an empty ArrayList instead.
	 */
	public NotificationAggregatesWrapper(List<MobileNotificationAggregate> notificationAggregates) {
		this.notificationAggregates = notificationAggregates;
	}

	public List<MobileNotificationAggregate> getNotificationAggregates() {
		return notificationAggregates;
	}
}
