/*
 * Background service keeping one MQTT connection that turns each received message into an in-app
 * broadcast. Every connection change runs as a task on the single-thread executor, so conf, client
 * and reconnectFuture are only touched on that thread. A start command rereads the configuration
 * file when it asks to or when none is loaded, then connects if no client is connected; a failed
 * connect or a lost connection retries after ten seconds. A stop extra stops the service, and
 * onDestroy queues a disconnect before shutting the executor down.
 */
package com.qualeto.android.service;

import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.MqttDatabasePersistence;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import roboguice.service.RoboService;

/**
 * 推送服务：按文件"mqtt"中保存的配置（GetPushConfTask从服务器取得）连接MQTT服务器，订阅主题，
 * 把收到的每条消息作为广播发给MessageReceiver。连接断开后隔一段时间重连。
 */
public class PushService extends RoboService {
	private static final Logger logger = new Logger(PushService.class);

	/**
	 * The stop and configuration-update extras are booleans read in onStartCommand; the message
	 * extra carries a message's raw payload bytes.
	 */
	private static final String EXTRA_STOP = "com.qualeto.android.MQTT_STOP";
	private static final String EXTRA_CONF_UPDATE = "com.qualeto.android.MQTT_CONF_UPDATE";
	private static final String EXTRA_MESSAGE = "com.qualeto.android.MSGRECVD_MSG";
	private static final String CONF_FILENAME = "mqtt";

	/**
	 * MQTT QoS 1 is at-least-once delivery, so the same message can arrive and be broadcast more
	 * than once.
	 */
	private static final int QOS = 1;
	/**
	 * Wait between a failed connect or a lost connection and the next attempt.
	 */
	private static final long RECONNECT_DELAY_IN_SECONDS = 10;

	/**
	 * MQTT连接配置
	 */
	public static class MqttConf {
		private String server;
		private String clientId;
		private List<String> topics;
		private String username;
		private String password;

		public MqttConf() {
			// for Jackson
		}

		public MqttConf(String server, String clientId, List<String> topics, String username, String password) {
			this.server = server;
			this.clientId = clientId;
			this.topics = topics;
			this.username = username;
			this.password = password;
		}

		public String getServer() {
			return server;
		}

		public String getClientId() {
			return clientId;
		}

		public List<String> getTopics() {
			return topics;
		}

		public String getUsername() {
			return username;
		}

		public String getPassword() {
			return password;
		}

		@Override
		public String toString() {
			// The password is left out so the configuration can be logged.
			return "MqttConf [server=" + server + ", clientId=" + clientId + ", topics=" + topics + ", username="
					+ username + "]";
		}
	}

	@Inject
	private FileHelper fileHelper;

	/** 所有连接操作都在这个线程上顺序执行 */
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	private MqttConf conf;
	private MqttClient client;
	private ScheduledFuture<?> reconnectFuture;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// Stop is handled before anything is queued, so no connect task is started for it.
		if (intent != null && intent.getBooleanExtra(EXTRA_STOP, false)) {
			stopSelf();
			return START_NOT_STICKY;
		}

		// The system restarts a sticky service with a null intent; that is treated as a plain
		// start with no configuration update.
		final boolean confUpdated = intent != null && intent.getBooleanExtra(EXTRA_CONF_UPDATE, false);
		submit(new Runnable() {
			@Override
			public void run() {
				// The old client is closed before the configuration it was built from is replaced.
				if (confUpdated || conf == null) {
					disconnect();
					conf = readConf();
				}
				if (client == null || !client.isConnected()) {
					// A configuration update connects with a clean session so the server drops the
					// subscriptions of the old configuration.
					connect(confUpdated);
				}
				if (intent != null) {
					// Releases the wake lock held for an intent started through
					// WakefulBroadcastReceiver, only after the connection attempt has run.
					WakefulBroadcastReceiver.completeWakefulIntent(intent);
				}
			}
		});
		// START_STICKY makes the system restart the service, with a null intent, after killing it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The disconnect is queued before shutdown, which still runs tasks already queued, so the
		// client is closed on the executor thread after earlier tasks; disconnect also cancels a
		// pending reconnect.
		submit(new Runnable() {
			@Override
			public void run() {
				disconnect();
			}
		});
		executor.shutdown();
		super.onDestroy();
	}

	private void submit(Runnable runnable) {
		// After shutdown execute would throw, so late tasks, such as a connection loss reported
		// during destruction, are dropped.
		if (!executor.isShutdown()) {
			executor.execute(runnable);
		}
	}

	private MqttConf readConf() {
		try {
			// Any failure in reading gives a null configuration; connect then only logs and
			// returns without scheduling a retry.
			return fileHelper.read(CONF_FILENAME, MqttConf.class);
		} catch (Exception e) {
			logger.w("Read MQTT configuration error", e);
			return null;
		}
	}

	/** 在executor线程上调用；新的配置先用干净的会话连接，服务器不再保留旧配置订阅的主题 */
	private void connect(boolean cleanSession) {
		// A pending retry is cancelled first, so it cannot run a second connect after this one.
		cancelReconnect();
		if (conf == null || StringUtils.isEmpty(conf.getServer())
				|| StringUtils.isEmpty(conf.getClientId())) {
			logger.d("No MQTT configuration to connect with: " + conf);
			return;
		}
		disconnect();

		MqttClient newClient = null;
		try {
			// The client is built per attempt from the current configuration.
			newClient = new MqttClient(conf.getServer(), conf.getClientId(), new MqttDatabasePersistence(this));
			// The callback is bound to this client so that a later loss reported by a replaced
			// client can be told apart.
			newClient.setCallback(new PushCallback(newClient));

			MqttConnectOptions options = new MqttConnectOptions();
			options.setCleanSession(cleanSession);
			// Paho takes these in seconds: 20 s to connect and a keep-alive ping every 60 s.
			options.setConnectionTimeout(20);
			options.setKeepAliveInterval(60);
			// An empty user name or password is left unset rather than sent.
			if (StringUtils.isNotEmpty(conf.getUsername())) {
				options.setUserName(conf.getUsername());
			}
			if (StringUtils.isNotEmpty(conf.getPassword())) {
				options.setPassword(conf.getPassword().toCharArray());
			}
			newClient.connect(options);
			if (cleanSession) {
				// 服务器已丢掉旧会话，再连一次开始保留的会话，断开期间的消息才会留着
				newClient.disconnect();
				options.setCleanSession(false);
				newClient.connect(options);
			}

			List<String> topics = conf.getTopics();
			if (topics != null && !topics.isEmpty()) {
				// Every topic gets the same QoS; e.g. three topics give {1, 1, 1}.
				int[] qos = new int[topics.size()];
				Arrays.fill(qos, QOS);
				newClient.subscribe(topics.toArray(new String[topics.size()]), qos);
			}
			// client is set only after connecting and subscribing succeeded, so after a failure it
			// stays null and the next start command tries again.
			client = newClient;
			logger.d("MQTT connected: " + conf);
		} catch (Exception e) {
			logger.w("MQTT connect error: " + conf, e);
			// newClient is still null if the constructor threw; close returns at once for null.
			close(newClient);
			// The retry keeps the same cleanSession, so a retry for a new configuration still
			// clears the old session.
			scheduleReconnect(cleanSession);
		}
	}

	/** 在executor线程上调用 */
	private void disconnect() {
		cancelReconnect();
		if (client != null) {
			MqttClient oldClient = client;
			// Cleared before closing so any later connectionLost from the old client fails its
			// owner check and schedules nothing.
			client = null;
			close(oldClient);
			logger.d("MQTT disconnected");
		}
	}

	private void close(MqttClient mqttClient) {
		if (mqttClient == null) {
			return;
		}
		try {
			if (mqttClient.isConnected()) {
				// Waits up to 1000 ms for work in progress and 2000 ms for the disconnect; a
				// failure is logged and close is still attempted.
				mqttClient.disconnectForcibly(1000, 2000);
			}
		} catch (MqttException e) {
			logger.w("MQTT disconnect error", e);
		}
		try {
			mqttClient.close();
		} catch (MqttException e) {
			logger.w("MQTT close error", e);
		}
	}

	private void scheduleReconnect(final boolean cleanSession) {
		// schedule would throw after shutdown, so no retry is set up then.
		if (executor.isShutdown()) {
			return;
		}
		logger.d("MQTT reconnect in " + RECONNECT_DELAY_IN_SECONDS + "s");
		reconnectFuture = executor.schedule(new Runnable() {
			@Override
			public void run() {
				// The handle is cleared first, so cancelReconnect inside connect does not act on
				// this running task.
				reconnectFuture = null;
				connect(cleanSession);
			}
		}, RECONNECT_DELAY_IN_SECONDS, TimeUnit.SECONDS);
	}

	private void cancelReconnect() {
		if (reconnectFuture != null) {
			// false lets a retry that has already started run to its end.
			reconnectFuture.cancel(false);
			reconnectFuture = null;
		}
	}

	private void broadcast(byte[] payload) {
		Intent intent = new Intent(getString(R.string.push_message_received_action));
		intent.putExtra(EXTRA_MESSAGE, payload);
		// Limits delivery to receivers in this app's package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	private class PushCallback implements MqttCallback {
		private final MqttClient owner;

		private PushCallback(MqttClient owner) {
			this.owner = owner;
		}

		@Override
		public void connectionLost(Throwable cause) {
			logger.w("MQTT connection lost", cause);
			// Paho calls this on its own thread; the handling is moved onto the executor so the
			// shared fields stay on one thread.
			submit(new Runnable() {
				@Override
				public void run() {
					// A loss reported by a client that was already replaced or closed is ignored.
					if (owner == client) {
						client = null;
						close(owner);
						// Reconnects without a clean session, so the server keeps the
						// subscriptions and the messages queued while disconnected.
						scheduleReconnect(false);
					}
				}
			});
		}

		@Override
		public void messageArrived(String topic, MqttMessage message) {
			logger.d("MQTT message arrived on " + topic);
			broadcast(message.getPayload());
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken token) {
		}
	}
}
