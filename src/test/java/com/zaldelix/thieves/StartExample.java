package com.zaldelix.thieves;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.zf.ZRenderer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as its hosts do: Android creates the application and the launcher activity from
 * the manifest with a link in the launch intent, then the GL host drives the renderer on the view's
 * GL thread. What the engine stand-in prints ("engine: ...") shows what reached the engine.
 * Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	public static final String LINK = "https://thieves.example/play?campaign=spring&level=3";

	@Test
	public void start() throws Exception {
		play();
	}

	/** Runs the start; returns the paused activity's controller. */
	public static ActivityController<ThievesActivity> play() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).setData(Uri.parse(LINK));
		ActivityController<ThievesActivity> controller =
				Robolectric.buildActivity(ThievesActivity.class, launch).create().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		ThievesActivity activity = controller.get();
		final ZRenderer renderer = activity.gameView.renderer;

		onGlThread(activity, new Runnable() {
			public void run() {
				renderer.onSurfaceCreated(null, null);
				renderer.onSurfaceChanged(null, 1280, 720);
			}
		});
		int[] actions = { -1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP, -1 };
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < actions.length; i++) {
			if (actions[i] >= 0) {
				activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), actions[i], 100 + 10 * i, 200, 0));
			}
			onGlThread(activity, new Runnable() {
				public void run() {
					renderer.onDrawFrame(null);
				}
			});
			Thread.sleep(16);
		}
		controller.pause();
		onGlThread(activity, new Runnable() {
			public void run() {
			}
		});
		return controller;
	}

	/** Runs the task on the game view's GL thread and waits for it. */
	public static void onGlThread(ThievesActivity activity, final Runnable task) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		activity.gameView.queueEvent(new Runnable() {
			public void run() {
				task.run();
				done.countDown();
			}
		});
		if (!done.await(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("GL thread did not run the task");
		}
	}
}
