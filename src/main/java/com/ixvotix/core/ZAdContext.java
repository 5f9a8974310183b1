package com.ixvotix.core;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * What the ad wrappers share, registered in GameContext by the application: debug mode, the ad
 * event bus, the advertising id and a scheduler for request timeouts.
 */
public class ZAdContext {

	private final boolean debug;
	private final EventBus adEventBus = EventBus.builder().logNoSubscriberMessages(false).build();
	private final ScheduledExecutorService adThreadScheduler = Executors.newSingleThreadScheduledExecutor();
	private volatile String advertisingId;

	public ZAdContext(boolean debug) {
		this.debug = debug;
	}

	public boolean isDebug() {
		return debug;
	}

	public EventBus getAdEventBus() {
		return adEventBus;
	}

	/**
	 * Null until setAdvertisingId has run.
	 */
	public String getAdvertisingId() {
		return advertisingId;
	}

	/**
	 * Stores the id and posts AdvertisingId.Updated on the ad bus.
	 */
	public void setAdvertisingId(String id) {
		advertisingId = id;
		adEventBus.post(new AdvertisingId.Updated(id));
	}

	public ScheduledExecutorService getAdThreadScheduler() {
		return adThreadScheduler;
	}
}
