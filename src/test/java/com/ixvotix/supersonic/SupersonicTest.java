/*
 * Drives the ad initializer and the interstitial and rewarded-video wrappers inside a game
 * activity run by Robolectric. The tests check two things: the order of listener callbacks in one
 * shared log, and the messages IronSource sends to its log listener. Each test starts from
 * IronSource.reset and a resumed activity. took runs the posted work and drains the log, so each
 * assertion sees only the callbacks since the previous drain. Ad listeners tag every callback with
 * their name, and failures carry an error code, such as 510 for a show with nothing ready or 509
 * for a request that is never answered.
 */
package com.ixvotix.supersonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ixvotix.core.AdvertisingId;
import com.ixvotix.core.ZAdContext;
import com.zaldelix.thieves.ThievesActivity;
import com.zf3.core.GameContext;
import com.zf3.core.events.GameActivityOnResumeCalled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The engine's ad calls on the running program, over the ad service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SupersonicTest {
	private ActivityController<ThievesActivity> controller;
	/**
	 * Callbacks arrive from the main looper and also from other threads, such as the game thread
	 * in the rewarded-video test and the waiting loop in the timeout test. That is why the list is
	 * copy-on-write.
	 */
	private final List<String> log = new CopyOnWriteArrayList<String>();
	/** What the ad service did, told to its log listener. */
	private final List<String> sdk = new CopyOnWriteArrayList<String>();
	/** The wrappers hold their listeners weakly. */
	private final List<Ad> keep = new ArrayList<Ad>();
	/**
	 * Both wrappers come from getInstance, so every test uses the same two objects.
	 */
	private final SupersonicInterstitialWrapper interstitial = SupersonicInterstitialWrapper.getInstance();
	private final SupersonicVideoWrapper video = SupersonicVideoWrapper.getInstance();

	private class Ad implements SupersonicRequestListener, SupersonicShowListener {
		private final String name;

		Ad(String name) {
			this.name = name;
			// Without this strong reference, a listener held only weakly by a wrapper could be
			// collected before its callback arrives.
			keep.add(this);
		}

		public void onInterstitialRequestSucceeded() {
			log.add(name + " ok");
		}

		public void onInterstitialRequestFailed(IronSourceError e) {
			log.add(name + " " + e.getErrorCode());
		}

		public void onInterstitialStarted() {
			log.add(name + " started");
		}

		public void onInterstitialEnded() {
			log.add(name + " ended");
		}

		public void onInterstitialError(IronSourceError e) {
			log.add(name + " " + e.getErrorCode());
		}

		public void onInterstitialClicked() {
			log.add(name + " clicked");
		}
	}

	@Before
	public void start() {
		// Clears any IronSource state left by the previous test before a new activity is built.
		IronSource.reset();
		controller = Robolectric.buildActivity(ThievesActivity.class).create().start().resume();
		IronSource.setLogListener(new LogListener() {
			public void onLog(IronSourceLogger.IronSourceTag tag, String message, int level) {
				sdk.add(message);
			}
		});
		IronSource.a(true);
	}

	/** Runs what waits on the main looper; returns what the listeners got since the last call. */
	private List<String> took() {
		shadowOf(Looper.getMainLooper()).idle();
		// Copies the log before clearing it, so the returned list stays fixed while later
		// callbacks go on arriving.
		List<String> got = new ArrayList<String>(log);
		log.clear();
		return got;
	}

	@Test
	public void startWithTheUserIdThenRequestAndShow() {
		ZAdContext ads = GameContext.getInstance().getService(ZAdContext.class);
		SupersonicInitializer.initialize();
		// The initializer subscribes to advertising-id updates. Yet an advertising id alone, with
		// no user id set, leaves IronSource without a user id.
		assertTrue(ads.getAdEventBus().hasSubscriberForEvent(AdvertisingId.Updated.class));
		ads.setAdvertisingId("ad-id");
		took();
		assertNull(IronSource.getUserId());
		assertFalse(IronSource.e());

		// Only the user id set before the first real init reaches IronSource. The repeated
		// initialize and the later u2 leave nothing in its log.
		SupersonicInitializer.setUserId("u1");
		SupersonicInitializer.initialize();
		SupersonicInitializer.setUserId("u2");
		took();
		assertEquals(Arrays.asList("user id u1",
				"init YOUR_IRONSOURCE_APP_KEY [OFFERWALL, INTERSTITIAL, REWARDED_VIDEO] for user u1"), sdk);

		// The activity's pause and resume are mirrored into IronSource's paused state.
		controller.pause();
		assertTrue(IronSource.isPaused());
		controller.resume();
		assertFalse(IronSource.isPaused());

		Ad a = new Ad("a");
		interstitial.requestInterstitial(a);
		assertEquals(Arrays.asList("a ok"), took());
		interstitial.showInterstitial(a);
		assertEquals(Arrays.asList("a started", "a ended"), took());

		controller.pause().stop().destroy();
		// After destroy, a resume event on the game bus alone leaves IronSource paused. Only the
		// new activity's resume unpauses it, even with initialize called between its create and
		// its start.
		GameContext.getInstance().getEventBus().post(new GameActivityOnResumeCalled());
		assertTrue(IronSource.isPaused());
		// The activity is made anew, as on rotation, and the engine initializes the ads again.
		controller = Robolectric.buildActivity(ThievesActivity.class).create();
		SupersonicInitializer.initialize();
		controller.start().resume();
		assertFalse(IronSource.isPaused());
	}

	@Test
	public void interstitialQueuesLoadsOnceAndShowsOneAtATime() {
		IronSource.init(controller.get(), "k", IronSource.AD_UNIT.INTERSTITIAL);
		Ad a = new Ad("a"), b = new Ad("b"), c = new Ad("c");
		// With nothing loaded, a show fails at once with 510.
		interstitial.showInterstitial(a);
		assertEquals(Arrays.asList("a 510"), took());
		sdk.clear();
		// Two requests made before the load ends are both answered by a single load, as the one
		// "load interstitial" message shows.
		interstitial.requestInterstitial(a);
		interstitial.requestInterstitial(b);
		assertEquals(Arrays.asList("a ok", "b ok"), took());
		assertEquals(Arrays.asList("load interstitial"), sdk);
		interstitial.requestInterstitial(c);
		// Once an ad is loaded, a request is answered at once, before the looper runs. That is why
		// the raw log is checked here without took.
		assertEquals(Arrays.asList("c ok"), log);

		IronSource.setShowOutcome(true, null);
		// While a is showing, b's show fails with 510, and that failure is reported before a's
		// callbacks. The true first argument adds a click between a's start and its end.
		interstitial.showInterstitial(a);
		interstitial.showInterstitial(b);
		assertEquals(Arrays.asList("c ok", "b 510", "a started", "a clicked", "a ended"), took());

		IronSource.setShowOutcome(false, new IronSourceError(520, "no fill"));
		interstitial.requestInterstitial(b);
		took();
		// A show error is passed to the listener as its code, 520, in place of the start and end
		// callbacks.
		interstitial.showInterstitial(b);
		assertEquals(Arrays.asList("b 520"), took());
		IronSource.setShowOutcome(false, null);
		// After the failed show, a new request loads again. With the outcome reset, c's show runs
		// without a click.
		interstitial.requestInterstitial(c);
		assertEquals(Arrays.asList("c ok"), took());
		interstitial.showInterstitial(c);
		assertEquals(Arrays.asList("c started", "c ended"), took());
	}

	@Test
	public void rewardedVideoFollowsAvailability() {
		final Ad a = new Ad("a") {
			/** The game shows the video from its own thread once the request succeeds. */
			public void onInterstitialRequestSucceeded() {
				super.onInterstitialRequestSucceeded();
				Thread game = new Thread(new Runnable() {
					public void run() {
						// keep.get(0) is a itself, the first Ad made in this test, because a
						// cannot name itself inside its own initializer.
						video.showInterstitial(keep.get(0));
					}
				});
				game.start();
				try {
					// The success callback returns only after the show call on the other thread
					// has returned.
					game.join();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		};
		Ad b = new Ad("b"), c = new Ad("c");
		// Before the rewarded-video unit is initialized, a request stays pending and nothing
		// reaches the listener.
		video.requestInterstitial(a);
		assertEquals(Arrays.asList(), took());
		// The init answers the pending request. a's own success callback then shows the video, so
		// all three entries come from this one step.
		IronSource.init(controller.get(), "k", IronSource.AD_UNIT.REWARDED_VIDEO);
		assertEquals(Arrays.asList("a ok", "a started", "a ended"), took());
		video.requestInterstitial(b);
		// While videos are available, a request is answered at once, without idling.
		assertEquals(Arrays.asList("b ok"), log);
		video.showInterstitial(a);
		video.showInterstitial(b);
		assertEquals(Arrays.asList("b ok", "b 510", "a started", "a ended"), took());

		IronSource.setShowOutcome(false, new IronSourceError(520, "no fill"));
		video.showInterstitial(a);
		assertEquals(Arrays.asList("a 520"), took());
		IronSource.setShowOutcome(false, null);
		video.showInterstitial(b);
		IronSource.setVideosAvailable(false);
		// c was never requested, so its show fails with 510. With videos unavailable, its request
		// then fails with 509. Both failures are logged before b's queued start and end.
		video.showInterstitial(c);
		video.requestInterstitial(c);
		assertEquals(Arrays.asList("c 510", "b started", "b ended", "c 509"), took());
		video.showInterstitial(c);
		assertEquals(Arrays.asList("c 510"), took());
	}

	@Test
	public void unansweredRequestsFailAfterTwelveSeconds() throws Exception {
		Ad a = new Ad("a"), b = new Ad("b");
		interstitial.requestInterstitial(a);
		video.requestInterstitial(b);
		// The 12-second timeout runs on real time, not on the looper, so the test polls for up to
		// 20 seconds until both failures arrive.
		long end = System.currentTimeMillis() + 20000;
		while (log.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(Arrays.asList("a 509", "b 509"), took());
		// The load ends late: it answers no request that already failed.
		IronSource.init(controller.get(), "k", IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO);
		assertEquals(Arrays.asList(), took());
	}
}
