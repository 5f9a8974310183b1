package com.zf3.core;

import android.app.Activity;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide registry: the current game activity, services looked up by class, and the game
 * event bus.
 */
public class GameContext {

	private static final GameContext instance = new GameContext();

	private volatile Activity activity;
	private final Map<Class<?>, Object> services = Collections.synchronizedMap(new HashMap<Class<?>, Object>());
	private final EventBus eventBus = EventBus.builder().logNoSubscriberMessages(false).build();

	public static GameContext getInstance() {
		return instance;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Replaces any service registered before under the same class.
	 */
	public <T> void putService(Class<T> type, T service) {
		services.put(type, service);
	}

	/**
	 * Null when nothing is registered under this class.
	 */
	public <T> T getService(Class<T> type) {
		return type.cast(services.get(type));
	}

	public EventBus getEventBus() {
		return eventBus;
	}
}
