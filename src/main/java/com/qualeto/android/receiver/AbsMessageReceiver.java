/*
 * Turns a push message, delivered as a JSON byte payload in a broadcast, into a system
 * notification or into a background task. handleReceive decodes the payload and passes it to
 * parseData. parseData reads "type" and picks the tap target intent and the notification id for
 * each PushType. Subclasses supply the target for NOTIFICATION pushes through
 * handleNotificationMessage and return null to drop the message. A JSON error is caught in
 * handleReceive and logged as a warning, with no notification posted.
 */
package com.qualeto.android.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.PushType;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.receiver.RoboBroadcastReceiver;

public abstract class AbsMessageReceiver extends RoboBroadcastReceiver {
	private static final Logger logger = new Logger(AbsMessageReceiver.class);

	/**
	 * RoboGuice injects this before handleReceive runs; it is used only at the end of parseData.
	 */
	@Inject
	private NotificationManager notificationManager;

	@Override
	protected void handleReceive(Context context, Intent intent) {
		byte[] payload = intent
				.getByteArrayExtra("com.qualeto.android.MSGRECVD_MSG");

		// When the extra is missing, the broadcast is ignored without any log.
		if (payload != null) {
			// The bytes are decoded with the platform default charset.
			String dataStr = new String(payload);

			// The JSONException covers both malformed JSON and a required key (itemId,
			// notificationType or link) that is read with getString but absent.
			try {
				parseData(context, dataStr);
			} catch (JSONException e) {
				logger.w("Received unknown data string: " + dataStr);
			}
		}
	}

	private void parseData(Context context, String dataStr)
			throws JSONException {
		JSONObject data = new JSONObject(dataStr);

		// optString returns an empty string for a missing "message", so the notification still
		// posts with empty text.
		String message = data.optString("message");
		// The builder is made before the type is known; branches that return early simply discard
		// it.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(message).setWhen(System.currentTimeMillis())
				.setTicker(message).setAutoCancel(true);

		Intent notifyIntent;
		int notificationId;

		String type = data.optString("type");
		if (type.equals(PushType.NEWS.typeName())) {
			notifyIntent = BaseArticleActivity.createDefaultIntent(context,
					new ArticleInfo(data.getString("itemId"), message));
			notificationId = PushType.NEWS.notificationId();
		} else if (PushType.NOTIFICATION.typeName().equals(type)) {
			notifyIntent = handleNotificationMessage(context,
					data.getString("notificationType"));
			// A null result means the subclass does not handle this notificationType, so nothing
			// is posted.
			if (notifyIntent == null) {
				return;
			}
			notificationId = PushType.NOTIFICATION.notificationId();
		} else if (PushType.GENERIC.typeName().equals(type)) {
			Bundle bundle = new Bundle();
			notifyIntent = Utils.createIntent(context,
					R.string.uri_main_component, bundle);
			notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationId = PushType.GENERIC.notificationId();
		} else if (PushType.LINK.typeName().equals(type)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data
					.getString("link")));
			// With no activity able to open the link, the message is dropped instead of posting a
			// notification whose tap cannot be resolved.
			if (!Utils.isIntentAvailable(context, intent)) {
				return;
			} else {
				notifyIntent = intent;
				notificationId = PushType.LINK.notificationId();
			}
		} else if (PushType.RECONNECTION.typeName().equals(type)) {
			// A RECONNECTION push posts nothing; it only starts GetPushConfTask, handing it the
			// application context rather than the receiver's context.
			new GetPushConfTask(context.getApplicationContext()).execute();
			return;
		} else {
			logger.w("Unsupport message data received: " + dataStr);
			return;
		}

		// Request code 0 with FLAG_UPDATE_CURRENT updates an existing matching pending intent.
		// Because the notification id is fixed per type, a new push of the same type replaces the
		// earlier notification.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(resultPendingIntent);
		notificationManager.notify(notificationId, builder.build());
	}

	/**
	 * Returns the tap target for a NOTIFICATION push with the given notificationType, or null to
	 * post nothing.
	 */
	protected abstract Intent handleNotificationMessage(Context context,
			String notificationType);
}
