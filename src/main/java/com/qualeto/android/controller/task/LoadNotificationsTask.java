/*
 * Fetches all notifications in the background, removes those whose type is in the skipped set, and
 * hands the rest to the adapter on success. An empty skipped set keeps every notification.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.controller.adapter.NotificationMoreListAdapter;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.model.domain.mobile.MobileNotification;
import com.qualeto.model.domain.mobile.MobileNotification.MobileNotificationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;

public class LoadNotificationsTask extends ProgressAsyncTask<List<MobileNotification>> {
	private NotificationMoreListAdapter adapter;
	@Inject
	private HttpHelper httpHelper;
	private Set<MobileNotificationType> skippedNotificationTypes;

	public LoadNotificationsTask(Context context, NotificationMoreListAdapter adapter,
			Set<MobileNotificationType> skippedNotificationTypes) {
		super(context);
		this.adapter = adapter;
		this.skippedNotificationTypes = skippedNotificationTypes;
	}

	@Override
	public List<MobileNotification> call() throws Exception {

		List<MobileNotification> notifications = httpHelper.get("notification/all", Collections
				.<String, Object> emptyMap(),
				new TypeReference<ArrayList<MobileNotification>>() {
				}, "notificationInfos");
		// Removal goes through the iterator, so the list is filtered in place.
		Iterator<MobileNotification> iter = notifications.iterator();
		MobileNotificationType type;
		while (iter.hasNext()) {
			type = iter.next().getType();
			if (skippedNotificationTypes.contains(type)) {
				iter.remove();
			}
		}

		return notifications;
	}

	@Override
	protected void onSuccess(List<MobileNotification> mobileNotifications) throws Exception {
		adapter.setNotifications(mobileNotifications);
	}
}
