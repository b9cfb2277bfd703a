/*
 * Supplies this app's tap targets for NOTIFICATION pushes handled by AbsMessageReceiver. One
 * notificationType opens the main component with the cover skipped. Another opens the user
 * component. Any other value returns null, so the base class posts nothing.
 */
package com.qualeto.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.util.AppConstants;
import com.qualeto.android.util.Constants;
import com.qualeto.android.util.Utils;

public class MessageReceiver extends AbsMessageReceiver {
	@Override
	protected Intent handleNotificationMessage(Context context,
			String notificationType) {
		Intent notifyIntent = null;
		// The constant is on the left, so an unexpected value just falls through to the null
		// result.
		if (Constants.NOTIFICATION_NOTIFICATION.equals(notificationType)) {
			Bundle bundle = new Bundle();
			bundle.putBoolean(AppConstants.EXTRA_SKIP_COVER, true);
			bundle.putString(Constants.EXTRA_NOTIFICATION_TYPE, notificationType);
			notifyIntent = Utils.createIntent(context,
					R.string.uri_main_component, bundle);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if (Constants.NOTIFICATION_FOLLOWED.equals(notificationType)) {
			notifyIntent = Utils.createIntent(context,
					R.string.uri_user_component,
					BaseUserActivity.createBundle(null));
			// setFlags replaces all flags, unlike addFlags in the other branch, so this intent
			// carries only CLEAR_TOP.
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		return notifyIntent;
	}
}
