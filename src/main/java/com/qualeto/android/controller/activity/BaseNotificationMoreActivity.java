/*
 * Shows notifications in one ListView backed by a NotificationMoreListAdapter. onCreate lays out
 * the screen and has the subclass build the top bar. It then asks the subclass for a load task
 * bound to that adapter and executes it once. Tapping a user opens that user's screen, and
 * updateSkins switches the background between day and night colors.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.NotificationMoreListAdapter;
import com.qualeto.android.controller.task.LoadNotificationsTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;

public abstract class BaseNotificationMoreActivity extends TrackedRoboActivity {

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private UserService userService;
	
	private NotificationMoreListAdapter notificationAdapter;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_notification_more);
		
		initTopBar();
		
		notificationAdapter = new NotificationMoreListAdapter(
				this, imageLoader);
		ListView notificationList = (ListView) findViewById(R.id.notification_list);
		notificationList.setAdapter(notificationAdapter);
		
		// Runs once per creation; the subclass's task is what fills notificationAdapter.
		createLoadTask(notificationAdapter).execute();
	}
	
	protected abstract void initTopBar();
	
	protected abstract LoadNotificationsTask createLoadTask(
			NotificationMoreListAdapter adapter);
	
	public void clickOnUser(final View view) {
		// The tapped view's tag must be the user's screen name as a String.
		String screenName = (String) view.getTag();
		BaseUserActivity.startFrom(this, screenName);
	}
	
	@Override
	public void updateSkins(final SkinMode skinMode) {
		findViewById(R.id.container).setBackgroundResource(
				skinMode == SkinMode.DAY ? R.color.list_bg_color : R.color.color_6);
	}
}
