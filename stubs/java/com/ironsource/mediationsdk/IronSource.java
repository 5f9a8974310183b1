// Stand-in for the ironSource mediation SDK's IronSource: an in-memory ad service whose loads succeed and whose shows open and close at once (or fail, or are clicked, as the test's viewer does).
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.EnumSet;

public class IronSource {
	public enum AD_UNIT {
		OFFERWALL, INTERSTITIAL, REWARDED_VIDEO
	}

	private static LogListener logListener;
	private static InterstitialListener interstitialListener;
	private static RewardedVideoListener rewardedVideoListener;
	private static boolean debug;
	private static String userId;
	private static boolean paused;
	private static final EnumSet<AD_UNIT> units = EnumSet.noneOf(AD_UNIT.class);
	/** An interstitial load asked for before the interstitial unit was started. */
	private static boolean loadPending;
	private static boolean interstitialReady;
	/** The ad network has no rewarded video to serve. */
	private static boolean noVideos;
	/** What the viewer of the next shows does: clicks the ad; or the show fails with this error. */
	private static boolean clicks;
	private static IronSourceError showError;

	public static synchronized void setLogListener(LogListener listener) {
		logListener = listener;
	}

	public static synchronized void setInterstitialListener(InterstitialListener listener) {
		interstitialListener = listener;
	}

	public static synchronized void setRewardedVideoListener(RewardedVideoListener listener) {
		rewardedVideoListener = listener;
	}

	/** Turns debug logging on or off: when on, each call is told to the log listener. */
	public static synchronized void a(boolean on) {
		debug = on;
	}

	/** Sets the user id the ads are served for. */
	public static synchronized void a(String id) {
		userId = id;
		log("user id " + id);
	}

	/** The activity resumed. */
	public static synchronized void a(Activity activity) {
		paused = false;
		log("resumed");
	}

	/** The activity paused. */
	public static synchronized void b(Activity activity) {
		paused = true;
		log("paused");
	}

	/** Starts the given ad units; the rewarded video becomes available and a waiting load is answered. */
	public static synchronized void init(Activity activity, String appKey, AD_UNIT... adUnits) {
		units.addAll(Arrays.asList(adUnits));
		log("init " + appKey + " " + units + " for user " + userId);
		reportAvailability();
		if (loadPending && units.contains(AD_UNIT.INTERSTITIAL)) {
			g();
		}
	}

	/** Loads an interstitial; the load succeeds once the interstitial unit is started. */
	public static synchronized void g() {
		log("load interstitial");
		loadPending = !units.contains(AD_UNIT.INTERSTITIAL);
		if (loadPending) {
			return;
		}
		post(new Runnable() {
			public void run() {
				synchronized (IronSource.class) {
					interstitialReady = true;
				}
				InterstitialListener listener = interstitialListener();
				if (listener != null) {
					listener.onInterstitialAdReady();
				}
			}
		});
	}

	/** Whether an interstitial is loaded. */
	public static synchronized boolean i() {
		return interstitialReady;
	}

	/** Shows the loaded interstitial: opened, shown and closed at once. */
	public static synchronized void h() {
		log("show interstitial");
		final boolean ready = interstitialReady;
		final boolean click = clicks;
		final IronSourceError error = showError;
		interstitialReady = false;
		post(new Runnable() {
			public void run() {
				InterstitialListener listener = interstitialListener();
				if (listener == null) {
					return;
				}
				if (!ready) {
					listener.onInterstitialAdShowFailed(new IronSourceError(509, "No interstitial loaded."));
					return;
				}
				if (error != null) {
					listener.onInterstitialAdShowFailed(error);
					return;
				}
				listener.onInterstitialAdOpened();
				listener.onInterstitialAdShowSucceeded();
				if (click) {
					listener.onInterstitialAdClicked();
				}
				listener.onInterstitialAdClosed();
			}
		});
	}

	/** Whether a rewarded video can be shown: from the start of the rewarded video unit on, while the network has videos. */
	public static synchronized boolean e() {
		return units.contains(AD_UNIT.REWARDED_VIDEO) && !noVideos;
	}

	/** Shows a rewarded video: opened, started, ended, rewarded and closed at once. */
	public static synchronized void d() {
		log("show rewarded video");
		final boolean available = e();
		final boolean click = clicks;
		final IronSourceError error = showError;
		post(new Runnable() {
			public void run() {
				RewardedVideoListener listener = rewardedVideoListener();
				if (listener == null) {
					return;
				}
				if (!available) {
					listener.onRewardedVideoAdShowFailed(new IronSourceError(509, "No rewarded video available."));
					return;
				}
				if (error != null) {
					listener.onRewardedVideoAdShowFailed(error);
					return;
				}
				Placement placement = new Placement("DefaultRewardedVideo");
				listener.onRewardedVideoAdOpened();
				listener.onRewardedVideoAdStarted();
				if (click) {
					listener.onRewardedVideoAdClicked(placement);
				}
				listener.onRewardedVideoAdEnded();
				listener.onRewardedVideoAdRewarded(placement);
				listener.onRewardedVideoAdClosed();
			}
		});
	}

	/** The ad network gets or runs out of rewarded videos; a started rewarded video unit reports the availability. */
	public static synchronized void setVideosAvailable(boolean available) {
		noVideos = !available;
		reportAvailability();
	}

	/** A started rewarded video unit tells its listener whether a video can be shown. */
	private static void reportAvailability() {
		if (!units.contains(AD_UNIT.REWARDED_VIDEO)) {
			return;
		}
		final boolean available = e();
		post(new Runnable() {
			public void run() {
				RewardedVideoListener listener = rewardedVideoListener();
				if (listener != null) {
					listener.onRewardedVideoAvailabilityChanged(available);
				}
			}
		});
	}

	/** How the viewer meets the next shows: clicking the ad, or the show failing with the error (null: it plays). */
	public static synchronized void setShowOutcome(boolean click, IronSourceError error) {
		clicks = click;
		showError = error;
	}

	/** The user id set, for tests. */
	public static synchronized String getUserId() {
		return userId;
	}

	/** Whether the activity is paused, for tests. */
	public static synchronized boolean isPaused() {
		return paused;
	}

	/** Forgets the service's state for the next test; the listeners stay set. */
	public static synchronized void reset() {
		debug = false;
		userId = null;
		paused = false;
		units.clear();
		loadPending = false;
		interstitialReady = false;
		noVideos = false;
		clicks = false;
		showError = null;
	}

	private static synchronized InterstitialListener interstitialListener() {
		return interstitialListener;
	}

	private static synchronized RewardedVideoListener rewardedVideoListener() {
		return rewardedVideoListener;
	}

	private static void log(final String message) {
		final LogListener listener = logListener;
		if (debug && listener != null) {
			post(new Runnable() {
				public void run() {
					listener.onLog(IronSourceLogger.IronSourceTag.API, message, 1);
				}
			});
		}
	}

	private static void post(Runnable call) {
		new Handler(Looper.getMainLooper()).post(call);
	}
}
