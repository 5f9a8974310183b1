/*
 * Tests push notifications on Robolectric: registering for remote pushes, GCM intents passing
 * through the broadcast receiver to the intent service, the notifications shown and the intent a
 * tap opens, and local pushes set with AlarmManager. A remote push shows no notification while the
 * game is resumed, and opening one leaves its type, id, title, message and custom data in ZPushes'
 * static fields. The class subscribes itself to the event bus to catch the registration event.
 */
package com.zf.pushes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.PlayServer;
import com.zaldelix.thieves.EngineLog;
import com.zaldelix.thieves.ThievesActivity;
import com.zf3.core.GameContext;
import com.zf3.notifications.events.GcmRegistrationIdReceived;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ZPushesTest {
	private Application app;
	private ShadowNotificationManager notifications;
	/**
	 * Counted down by the bus subscriber; the test waits on it for at most 10 s.
	 */
	private final CountDownLatch onBus = new CountDownLatch(1);
	/**
	 * Written by the subscriber, which can run on a thread other than the test's.
	 */
	private volatile String busId;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The pause hook runs before each test; the first test shows that notifications appear
		// only once the game is paused.
		new ZPushes().zOnPause();
	}

	@Subscribe
	public void onRegistered(GcmRegistrationIdReceived event) {
		busId = event.registrationId;
		onBus.countDown();
	}

	private Intent gcm() {
		// uniqueID 5 becomes the notification id, and title and payload become its title and text.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("title", "Heist").putExtra("payload", "Vault open")
				.putExtra("customData", "{\"level\":3}").putExtra("uniqueID", 5);
	}

	/** Delivers a GCM intent as the system does: broadcast to the receiver, which starts the service. */
	private void receiveGcm(Intent gcm) {
		app.sendBroadcast(gcm);
		// Robolectric records the service start instead of running it, so the test takes the
		// recorded intent and runs the service itself.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
	}

	@Test
	public void remotePushRegistersAndOpensTheGameWithItsData() throws Exception {
		ActivityController<ThievesActivity> game = Robolectric.buildActivity(ThievesActivity.class).create().start().resume();
		ThievesActivity activity = game.get();
		EngineLog engine = new EngineLog();
		GameContext.getInstance().getEventBus().register(this);
		try {
			new ZPushesGCM(activity, activity.gameView).register();
			// The engine must get the newest id the fake server handed out, and the bus must get
			// the same id.
			String line = engine.await("ZPushes.pushRegIdReceived(");
			List<String> ids = PlayServer.registrationIds();
			String id = ids.get(ids.size() - 1);
			assertEquals("ZPushes.pushRegIdReceived(" + id + ")", line);
			assertTrue(onBus.await(10, TimeUnit.SECONDS));
			assertEquals(id, busId);
		} finally {
			GameContext.getInstance().getEventBus().unregister(this);
		}

		receiveGcm(gcm());
		assertEquals(0, notifications.size());
		game.pause();
		// A push with an origin extra, and a message with no extras, show nothing even while
		// paused.
		receiveGcm(gcm().putExtra("origin", "helpshift"));
		Robolectric.buildIntentService(GcmIntentService.class, new Intent().putExtras(new Bundle())).create().handleIntent();
		assertEquals(0, notifications.size());
		receiveGcm(gcm());
		Notification n = notifications.getNotification(5);
		assertEquals("Heist", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Vault open", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);

		n.contentIntent.send();
		Intent tap = shadowOf(app).getNextStartedActivity();
		assertEquals(ThievesActivity.class.getName(), tap.getComponent().getClassName());
		// The tap's intent reaches the running activity, which fills ZPushes' static fields; a
		// remote push has id -1.
		game.newIntent(tap);
		assertEquals(ZPushes.PushType.Remote.ordinal(), ZPushes.getPushType());
		assertEquals(-1, ZPushes.getPushId());
		assertEquals("Heist", ZPushes.pushTitle);
		assertEquals("Vault open", ZPushes.pushMessage);
		assertEquals("{\"level\":3}", ZPushes.getPushCustomData());
	}

	@Test
	public void localPushIsScheduledReplacedCancelledAndShown() throws Exception {
		ZPushesLocalScheduler scheduler = new ZPushesLocalScheduler(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long now = System.currentTimeMillis();
		scheduler.schedule(7, "Come back", 60, true);
		// Same id 7, so this replaces the first alarm.
		scheduler.schedule(7, "The vault is full", 120, false);
		List<ShadowAlarmManager.ScheduledAlarm> all = alarms.getScheduledAlarms();
		assertEquals(1, all.size());
		ShadowAlarmManager.ScheduledAlarm alarm = all.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The delay is in seconds: 120 becomes 120000 ms after now, within 5 s.
		assertTrue(Math.abs(alarm.getTriggerAtMs() - now - 120000) < 5000);

		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		// Posted under id 1; the request code 7 travels in the open intent instead.
		Notification n = notifications.getNotification(1);
		assertEquals("The vault is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Thieves", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Scheduled with false, this one has no default sound.
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ZPushes.PushType.Local.ordinal(), open.getIntExtra("pushType", -1));
		assertEquals(7, open.getIntExtra("requestCode", -1));

		scheduler.cancel(7);
		assertNull(alarms.getNextScheduledAlarm());
		scheduler.removeAllNotifications();
		assertEquals(0, notifications.size());
	}

	private Intent post(Bundle msg) {
		ZPushes.sendNotification(app, msg);
		return shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
	}

	@Test
	public void notificationRules() {
		Bundle msg = new Bundle();
		msg.putString("P", "abcdef");
		msg.putString("payload", "");
		msg.putString("message", "M");
		Intent open = post(msg);
		// An upper-case P reaches the opened intent as p, and message stays M beside an empty
		// payload.
		assertEquals("abcdef", open.getCharSequenceExtra("p").toString());
		assertEquals("M", open.getCharSequenceExtra("message").toString());

		msg = new Bundle();
		msg.putString("p", "abcde");
		msg.putString("content", "");
		msg.putString("message", "M");
		open = post(msg);
		// A lower-case p of five letters comes out empty, and with an empty content key the
		// message also comes out empty.
		assertEquals("", open.getCharSequenceExtra("p").toString());
		assertEquals("", open.getCharSequenceExtra("message").toString());
	}
}
