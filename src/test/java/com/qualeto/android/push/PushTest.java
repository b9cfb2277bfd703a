/*
 * Tests push delivery against a real mosquitto process. The broker is started once per class on a
 * free local port, and a system property points the app's backend at it before each test. Each
 * test registers the way the app does: GetPushConfTask records a PushService start intent, which
 * the test runs through a Robolectric ServiceController. The test then waits for the service's
 * MQTT client to connect and publishes JSON payloads with a separate Paho client. Finally it
 * checks the notification that is posted and the intent it opens. Controllers and the publisher
 * are shut down after each test.
 */
package com.qualeto.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import com.qualeto.android.AppTestCase;
import com.qualeto.android.SITE.app_aC9ER2Nl.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.SettingsActivity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.task.GetPushConfTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.service.PushService;

import roboguice.activity.RoboActivity;

/** Push (N1-N4) against a real mosquitto broker started on 127.0.0.1 with a free port. */
public class PushTest extends AppTestCase {
	/**
	 * Chosen once per class by freePort, and shared by the broker config, the backend property and
	 * the publisher.
	 */
	private static int brokerPort;
	private static Process broker;
	/**
	 * Every controller started by startController; the after-hook destroys those still listed, so
	 * a test that destroys one itself removes it first.
	 */
	private final List<ServiceController<PushService>> services = new ArrayList<ServiceController<PushService>>();
	/**
	 * Created on the first publish and reused for the rest of the test.
	 */
	private MqttClient publisher;

	@BeforeClass
	public static void startBroker() throws Exception {
		brokerPort = freePort();
		broker = startMosquitto(brokerPort);
	}

	@AfterClass
	public static void stopBroker() {
		broker.destroy();
	}

	@Before
	public void pointBackendAtBroker() {
		// Set before each test, so the push configuration the app fetches names this broker's
		// address.
		System.setProperty("qualeto.mqtt.server", "tcp://127.0.0.1:" + brokerPort);
		// granted at install, as the manifest asks for it
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WAKE_LOCK);
	}

	@After
	public void stopPush() throws Exception {
		for (ServiceController<PushService> service : services) {
			service.destroy();
		}
		if (publisher != null) {
			// Disconnects before closing, because Paho's close expects a disconnected client.
			publisher.disconnect();
			publisher.close();
		}
	}

	@Test
	public void mainScreenRegistersForPushAndNewsOpensTheArticle() throws Exception {
		openMainScreen();
		Intent started = startedPushService();
		assertTrue(started.getBooleanExtra("com.qualeto.android.MQTT_CONF_UPDATE", false));
		// The configuration saved under "mqtt" must name the broker from the system property.
		PushService.MqttConf conf = inject(FileHelper.class).read("mqtt", PushService.MqttConf.class);
		assertEquals("tcp://127.0.0.1:" + brokerPort, conf.getServer());
		PushService service = start(started);
		waitUntil(() -> connected(service));
		publish(topic("device/"), "{\"type\":\"news\",\"message\":\"开源浏览器发布新版本\",\"itemId\":\"i2\"}");
		// Waits for the news notification by id and ticker text, then reads its intent; the
		// article id must travel in the parcelable articleInfo extra.
		Intent article = opens(notification(R.id.push_news, "开源浏览器发布新版本"));
		assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("i2", article.<ArticleInfo>getParcelableExtra("articleInfo").getItemId());
	}

	@Test
	public void eachKindOfMessageOpensItsScreen() throws Exception {
		register();
		String topic = topic("device/");
		// An empty notificationType leads to the main screen, which skips the cover and receives
		// the type unchanged.
		publish(topic, "{\"type\":\"notification\",\"message\":\"你有新的提醒\",\"notificationType\":\"\"}");
		Intent main = opens(notification(R.id.push_notification, "你有新的提醒"));
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getBooleanExtra("skipCover", false));
		assertEquals("", main.getStringExtra("notificationType"));

		// The FOLLOWED type opens the profile screen instead.
		publish(topic, "{\"type\":\"notification\",\"message\":\"有人关注了你\",\"notificationType\":\"FOLLOWED\"}");
		assertEquals(UserActivity.class.getName(),
				opens(notification(R.id.push_notification, "有人关注了你")).getComponent().getClassName());

		// An activity able to view http links is registered before the link message, so that an
		// ACTION_VIEW intent can resolve to it.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
		publish(topic, "{\"type\":\"link\",\"message\":\"活动开始了\",\"link\":\"http://example.org/event\"}");
		Intent link = opens(notification(R.id.push_link, "活动开始了"));
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://example.org/event", link.getDataString());

		publish(topic, "{\"type\":\"generic\",\"message\":\"欢迎回来\"}");
		assertEquals(MainActivity.class.getName(), opens(notification(R.id.push_generic, "欢迎回来")).getComponent().getClassName());

		// Drains the started-service queue, so the next startedPushService call sees only the
		// start caused by the reconnection message.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
			// forget the services started so far
		}
		// A reconnection message carries no text; it must start the service again with the
		// configuration update flag.
		publish(topic, "{\"type\":\"reconnection\"}");
		assertTrue(startedPushService().getBooleanExtra("com.qualeto.android.MQTT_CONF_UPDATE", false));
	}

	@Test
	public void messageNotJsonIsIgnored() throws Exception {
		register();
		String topic = topic("device/");
		// The non-JSON payload is sent first; once the later message shows, a count of exactly one
		// notification proves the first payload was dropped without stopping delivery.
		publish(topic, "不是JSON的消息");
		publish(topic, "{\"type\":\"generic\",\"message\":\"之后的消息\"}");
		notification(R.id.push_generic, "之后的消息");
		assertEquals(1, shadowOf(notificationManager()).getAllNotifications().size());
	}

	@Test
	public void bootSignalRestartsPushUnderWakeLockAndKeptMessagesArrive() throws Exception {
		PushService service = register();
		String topic = topic("device/");
		// Destroys the only service and removes it from services, so the after-hook does not
		// destroy it a second time.
		services.remove(0).destroy();
		waitUntil(() -> !connected(service));

		// Published while the client is offline; the test expects it to be delivered once the
		// service starts again.
		publish(topic, "{\"type\":\"news\",\"message\":\"停机时发布的新闻\",\"itemId\":\"i3\"}");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = startedPushService();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// the device stays awake until the service has handled the start
		assertTrue(wakeLock.isHeld());
		assertTrue(shadowOf(wakeLock).getTag().endsWith("/" + PushService.class.getName()));
		// Held exactly once: a second acquire would show here as 2.
		assertEquals(1, shadowOf(wakeLock).getTimesHeld());
		start(started);
		notification(R.id.push_news, "停机时发布的新闻");
		waitUntil(() -> !wakeLock.isHeld());
	}

	@Test
	public void logoutStopsPush() throws Exception {
		login("alice@example.com", "secret");
		ServiceController<PushService> controller = startController(registerIntent());
		waitUntil(() -> connected(controller.get()));
		// The user topic is built from the logged-in user's id in the server state, and the client
		// is captured now because its controller is destroyed below.
		String userTopic = topic("user/" + server.getState().getUser("alice").get("user").get("id").asText());
		MqttClient client = ReflectionHelpers.getField(controller.get(), "client");

		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.logout(null);
		// Confirming the logout dialog must request a PushService start that carries the MQTT_STOP
		// flag.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		Intent stop = startedPushService();
		assertTrue(stop.getBooleanExtra("com.qualeto.android.MQTT_STOP", false));
		// Delivers the stop intent as start id 2, after the first start's id 1; the service must
		// then stop itself.
		controller.withIntent(stop).startCommand(0, 2);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		// Removed before being destroyed here, so the after-hook does not destroy it again.
		services.remove(controller);
		controller.destroy();
		waitUntil(() -> !client.isConnected());

		// the main screen registers again, without the user: the old user's pushes no longer arrive
		register();
		// Published to the previous user's topic after the new registration; only the device
		// message may produce a notification, so the count stays at 1.
		publish(userTopic, "{\"type\":\"news\",\"message\":\"给爱丽丝的新闻\",\"itemId\":\"i2\"}");
		publish(topic("device/"), "{\"type\":\"generic\",\"message\":\"给这台设备的消息\"}");
		notification(R.id.push_generic, "给这台设备的消息");
		assertEquals(1, shadowOf(notificationManager()).getAllNotifications().size());
	}

	/** MainActivity's GetPushConfTask, then PushService started with the intent it sent, as Android would. */
	private PushService register() throws Exception {
		PushService service = start(registerIntent());
		waitUntil(() -> connected(service));
		return service;
	}

	private Intent registerIntent() throws Exception {
		// Runs GetPushConfTask from a bare RoboActivity; Robolectric records the service start
		// instead of running it, and startedPushService reads it back.
		new GetPushConfTask(Robolectric.buildActivity(RoboActivity.class).setup().get()).execute();
		return startedPushService();
	}

	private PushService start(Intent intent) {
		return startController(intent).get();
	}

	/**
	 * Runs create and then onStartCommand with flags 0 and start id 1, and records the controller
	 * for the after-hook.
	 */
	private ServiceController<PushService> startController(Intent intent) {
		ServiceController<PushService> controller = Robolectric.buildService(PushService.class, intent).create()
				.startCommand(0, 1);
		services.add(controller);
		return controller;
	}

	/**
	 * Pops started-service intents until one targets PushService, discarding any others on the
	 * way; the array lets the lambda hand the match out.
	 */
	private static Intent startedPushService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] started = new Intent[1];
		waitUntil(() -> (started[0] = shadowOf(app).getNextStartedService()) != null
				&& PushService.class.getName().equals(started[0].getComponent().getClassName()));
		return started[0];
	}

	/** The topic of the saved push configuration that starts with the prefix. */
	private static String topic(String prefix) throws Exception {
		// Reads the saved configuration anew on each call, so it reflects the latest registration.
		for (String topic : inject(FileHelper.class).read("mqtt", PushService.MqttConf.class).getTopics()) {
			if (topic.startsWith(prefix)) {
				return topic;
			}
		}
		throw new AssertionError("no topic " + prefix);
	}

	private static boolean connected(PushService service) throws Exception {
		// Reads the private client field; the result is false until the service has created and
		// connected that client.
		MqttClient client = ReflectionHelpers.getField(service, "client");
		return client != null && client.isConnected();
	}

	private void publish(String topic, String payload) throws Exception {
		if (publisher == null) {
			// Uses a fixed client id and in-memory persistence, and connects without credentials,
			// which the broker config allows.
			publisher = new MqttClient("tcp://127.0.0.1:" + brokerPort, "qualeto-test", new MemoryPersistence());
			publisher.connect();
		}
		// Sent at QoS 1 and not retained, so the broker does not replay it to clients that
		// subscribe later.
		publisher.publish(topic, payload.getBytes("UTF-8"), 1, false);
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Waits for the system notification with this id to show the message. */
	private static Notification notification(int id, String message) throws Exception {
		Notification[] shown = new Notification[1];
		// Matches on tickerText, which must equal the message; the array carries the matching
		// notification out of the lambda.
		waitUntil(() -> (shown[0] = shadowOf(notificationManager()).getNotification(id)) != null
				&& message.equals(String.valueOf(shown[0].tickerText)));
		return shown[0];
	}

	/** The intent the notification opens when tapped. */
	private static Intent opens(Notification notification) {
		assertNotNull(notification.contentIntent);
		// Robolectric keeps the intent the PendingIntent was built from, and that intent is what
		// the tests compare.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	private static int freePort() throws Exception {
		// Port 0 makes the OS pick a free port; the socket is closed before returning, so the port
		// is only likely, not certain, to stay free.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static Process startMosquitto(int port) throws Exception {
		Path conf = Files.createTempFile("mosquitto", ".conf");
		conf.toFile().deleteOnExit();
		Files.write(conf, ("listener " + port + " 127.0.0.1\nallow_anonymous true\n").getBytes("UTF-8"));
		// Needs a mosquitto executable on the PATH, and its output is discarded.
		Process process = new ProcessBuilder("mosquitto", "-c", conf.toString()).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Tries a TCP connect every 50 ms for up to 10 seconds; success means the broker is
		// listening, and on timeout the process is killed and the last connect error is thrown.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > end) {
					process.destroy();
					throw e;
				}
				Thread.sleep(50);
			}
		}
	}
}
