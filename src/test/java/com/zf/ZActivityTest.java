/*
 * Checks that lifecycle steps, keys and activity results reach the engine's native calls and the
 * listeners added on the game view. For lifecycle steps it also checks the game event bus, on
 * which this test registers itself. The lifecycle test also makes the GL thread stay busy until
 * the main thread blocks in destroy, and checks that what destroy queues still runs.
 */
package com.zf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zaldelix.thieves.*;
import com.zf3.core.GameContext;

import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.Subscribe;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ZActivityTest {
	final List<String> seen = new ArrayList<String>();

	@Subscribe
	public void on(Object event) {
		// EventBus delivers every posted event here, because the handler takes Object. Removing
		// the prefix and suffix logs GameActivityOnPauseCalled as Pause, next to the lowercase
		// listener entries.
		seen.add(event.getClass().getSimpleName().replaceAll("GameActivityOn|Called", ""));
	}

	@Test
	public void lifecycleReachesTheEngineTheListenersAndTheBus() throws Exception {
		ActivityController<ThievesActivity> c = Robolectric.buildActivity(ThievesActivity.class).setup();
		ThievesView view = (ThievesView) c.get().gameView;
		view.addCallback(new LifecycleListener() {
			public void zOnResume() {
				seen.add("resume");
			}

			public void zOnPause() {
				seen.add("pause");
			}

			public void zOnDestroy() {
				seen.add("destroy");
			}
		});
		EngineLog.sync(view); // the start's Branch params reach the engine first
		EngineLog engine = new EngineLog();
		GameContext.getInstance().getEventBus().register(this);
		try {
			c.pause().resume();
			EngineLog.sync(view); // the engine saves on the main thread, after the queued resume
			// Saving state gives the one nativeSaveState call between the resume and the second
			// pause.
			c.saveInstanceState(new Bundle());
			c.pause().stop();
			// The GL thread stays busy until the main thread waits in destroy; what destroy queues must still run.
			final CountDownLatch busy = new CountDownLatch(1);
			view.queueEvent(new Runnable() {
				public void run() {
					try {
						busy.await();
					} catch (InterruptedException e) {
						throw new AssertionError(e);
					}
				}
			});
			final Thread main = Thread.currentThread();
			new Thread(new Runnable() {
				public void run() {
					// Spins until the main thread is blocked, which happens inside destroy, and
					// then frees the GL thread.
					while (main.getState() != Thread.State.WAITING)
						Thread.yield();
					busy.countDown();
				}
			}).start();
			c.destroy();
		} finally {
			GameContext.getInstance().getEventBus().unregister(this);
		}
		engine.await("ZRenderer.nativeOnDestroy()");
		assertEquals("[nativeOnPause(), nativeOnResume(), nativeSaveState(object), nativeOnPause(), nativeOnDestroy()]",
				engine.lines().toString().replace("ZRenderer.", ""));
		// For each step the listener entry comes before the bus event. Stop adds nothing to
		// either.
		assertEquals("[pause, Pause, resume, Resume, pause, Pause, destroy, Destroy]", seen.toString());
	}

	@Test
	public void backMenuAndResultsReachTheEngineAndTheListeners() throws Exception {
		ThievesActivity a = Robolectric.buildActivity(ThievesActivity.class).setup().get();
		EngineLog.sync(a.gameView);
		EngineLog engine = new EngineLog();
		// Menu and back are each forwarded to the engine once. Back also finishes the activity.
		a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.onBackPressed();
		assertEquals("[ZRenderer.nativeMenuPressed(), ZRenderer.nativeBackPressed()]", engine.lines().toString());
		assertTrue(a.isFinishing());

		for (final String name : new String[] { "first", "second" }) {
			((ThievesView) a.gameView).addListener(new ActivityResultListener() {
				public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
					seen.add(name + " " + requestCode + " " + resultCode + " " + data.getAction());
					// Both listeners return false, and both receive the result, in the order they
					// were added.
					return false;
				}
			});
		}
		Intent asked = new Intent("ask");
		a.startActivityForResult(asked, 7);
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent("answer"));
		// The -1 in each entry is Activity.RESULT_OK.
		assertEquals("[first 7 -1 answer, second 7 -1 answer]", seen.toString());
	}
}
