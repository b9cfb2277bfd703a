/*
 * Fetches this device's MQTT connection settings from the server and stores them under the name
 * mqtt. It then starts PushService with an update flag so the service picks up the new settings. A
 * failed fetch is retried by calling execute() again, which first cancels any running attempt, up
 * to a fixed number of attempts.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.service.PushService;
import com.qualeto.android.util.Constants;
import com.qualeto.model.service.JacksonMapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class GetPushConfTask extends QualetoAsyncTask<Void> {
	private static final String FIELD_SERVER = "server";
	private static final String FIELD_CLIENT_ID = "clientId";
	private static final String FIELD_TOPICS = "topics";
	private static final String FIELD_USERNAME = "userName";
	private static final String FIELD_PASSWORD = "password";

	@Inject
	private FileHelper fileHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private HttpHelper httpHelepr;
	/**
	 * With a limit of 3, the first and second failures each trigger a retry and the third stops,
	 * so there are at most three attempts.
	 */
	private static final int RETRY_COUNT_LIMIT = 3;
	/**
	 * Counts failures over the life of this instance and is never reset, not even after a success.
	 */
	private int tryCount;

	public GetPushConfTask(Context context) {
		super(context);

		setBackgroudWork(true);
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("device_id", userService.getDeviceId());
		JsonNode rootNode = httpHelepr.get("push/conn_info",
				httpParams, Arrays.asList(FIELD_SERVER, FIELD_CLIENT_ID,
						FIELD_TOPICS, FIELD_USERNAME, FIELD_PASSWORD));
		PushService.MqttConf conf = new PushService.MqttConf(jacksonMapper.fromJson(rootNode,
				String.class, FIELD_SERVER), jacksonMapper.fromJson(rootNode,
						String.class, FIELD_CLIENT_ID), jacksonMapper
						.fromJson(rootNode, Constants.TYPE_REF_LIST_STRING, FIELD_TOPICS),
						jacksonMapper.fromJson(rootNode, String.class,
								FIELD_USERNAME), jacksonMapper.fromJson(rootNode,
										String.class, FIELD_PASSWORD));
		// The name mqtt is also on ClearCacheTask's keep list.
		fileHelper.write(conf, "mqtt");
		logger.d("== " + conf + " ==");
		return null;
	}

	@Override
	public void execute() {
		// An UnsupportedOperationException from cancel is ignored so that the new run still
		// starts.
		try {
			this.cancel(true);
		} catch (UnsupportedOperationException e) {
		}
		super.execute();
	}

	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		++tryCount;
		if (tryCount < RETRY_COUNT_LIMIT) {
			execute();
		}
	}

	@Override
	protected void onSuccess(Void t) throws Exception {
		Intent intent = new Intent(context, PushService.class);
		intent.putExtra("com.qualeto.android.MQTT_CONF_UPDATE", true);
		context.startService(intent);
	}

}
