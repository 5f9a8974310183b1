/*
 * Checks that the renderer hands frames, touches and accelerometer readings to the native engine.
 * Each test builds the activity, takes the renderer its game view registered as "renderer", and
 * compares, in order, the native calls an EngineLog recorded. Frames are drawn on the GL thread,
 * while touches enter through the view from the test thread and are sent only with the next frame.
 */
package com.zf;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zaldelix.thieves.*;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ZRendererTest {
	ThievesActivity a;
	ZRenderer r;

	@Before
	public void start() {
		a = Robolectric.buildActivity(ThievesActivity.class).setup().get();
		r = (ZRenderer) a.gameView.jniManager.get("renderer");
		EngineLog.sync(a.gameView); // the start's Branch params reach the engine first
	}

	/** Draws one frame on the GL thread; returns what reached the engine. */
	List<String> frame() throws Exception {
		EngineLog engine = new EngineLog();
		StartExample.onGlThread(a, new Runnable() {
			public void run() {
				r.onDrawFrame(null);
			}
		});
		return engine.lines();
	}

	/** The touches of one frame as "finger type:x". */
	String touches(List<String> frame) {
		String s = "";
		for (String l : frame)
			if (l.startsWith("ZRenderer.nativePassTouch(")) {
				// 26 skips the "ZRenderer.nativePassTouch(" prefix; argument 0 is x, argument 2
				// the finger and argument 3 the type, so x 10, finger 1, type 2 gives "12:10 ".
				String[] v = l.substring(26, l.length() - 1).split(", ");
				s += v[2] + v[3] + ":" + v[0] + " ";
			}
		return s;
	}

	/** A touch as the view gets it: one pointer per id at x = base + id; index is the pointer the action names. */
	void touch(int action, int index, float base, int... ids) {
		PointerProperties[] p = new PointerProperties[ids.length];
		PointerCoords[] c = new PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			p[i] = new PointerProperties();
			p[i].id = ids[i];
			c[i] = new PointerCoords();
			c[i].x = base + ids[i];
		}
		// << binds before |, so index fills the action's pointer-index bits: index 1 with
		// ACTION_POINTER_DOWN says that pointer id 1, at base + 1, went down.
		a.gameView.onTouchEvent(obtain(0, 0, action | index << ACTION_POINTER_INDEX_SHIFT,
				ids.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void framesReachTheEngineWithTheirTimeAndArePacedBelow60() throws Exception {
		StartExample.onGlThread(a, new Runnable() {
			public void run() {
				r.onSurfaceCreated(null, null);
				r.onSurfaceChanged(null, 800, 480);
			}
		});
		assertEquals("ZRenderer.nativeViewCreated(object, object)", frame().get(0));
		Thread.sleep(30);
		List<String> second = frame();
		assertEquals(2, second.size());
		assertEquals("ZRenderer.nativePassAccelerometer(0, 0, 0)", second.get(0));
		// The frame's time argument, read by deleting every non-digit from the call, must cover
		// the 30 ms slept.
		assertTrue(second.get(1), second.get(1).startsWith("ZRenderer.nativeDrawFrame(")
				&& Long.parseLong(second.get(1).replaceAll("\\D", "")) >= 30);

		// At 30 fps a frame lasts about 33 ms, so this draw must block for at least 30 ms.
		r.setFps(30);
		try {
			long start = System.nanoTime();
			frame();
			assertTrue(System.nanoTime() - start >= 30000000);
		} finally {
			r.setFps(62);
		}
	}

	@Test
	public void touchesReachTheEnginePerFingerInOrderBeforeTheFrame() throws Exception {
		// Types are 0 down, 1 move, 2 up, 3 cancel. Finger 0 sends its down at 10 and only its
		// last move, at 30; finger 1 sends down at 11, move at 31 and up at 41. The second down on
		// finger 0 and the down of id 5 send nothing.
		touch(ACTION_DOWN, 0, 10, 0);
		touch(ACTION_POINTER_DOWN, 1, 10, 0, 1);
		touch(ACTION_MOVE, 0, 20, 0, 1);
		touch(ACTION_MOVE, 0, 30, 0, 1);
		touch(ACTION_DOWN, 0, 90, 0);
		touch(ACTION_POINTER_DOWN, 2, 10, 0, 1, 5);
		touch(ACTION_POINTER_UP, 1, 40, 0, 1);
		List<String> frame = frame();
		assertEquals("00:10 01:30 10:11 11:31 12:41 ", touches(frame));
		assertTrue(frame.get(frame.size() - 1).startsWith("ZRenderer.nativeDrawFrame("));

		touch(ACTION_MOVE, 0, 50, 0);
		touch(ACTION_CANCEL, 0, 60, 0);
		// A move after the cancel is not sent.
		touch(ACTION_MOVE, 0, 70, 0);
		assertEquals("01:50 03:60 ", touches(frame()));
		touch(ACTION_DOWN, 0, 10, 0);
		r.clearTouchQueue();
		touch(ACTION_DOWN, 0, 20, 0);
		assertEquals("00:20 ", touches(frame()));
		// Finger 0, still down from x 20, gets a cancel at x -1e+06.
		r.cancelAllTouches();
		assertEquals("03:-1e+06 ", touches(frame()));
	}

	@Test
	public void accelerometerIsRemappedForTheDisplayRotation() throws Exception {
		SensorManager sensors = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// z is kept; rotation 0 sends (x, -y), 1 sends (-y, -x), 2 sends (-x, y) and 3 sends (y,
		// x), so (1, 2, 3) at rotation 1 gives (-2, -1, 3).
		String[] expected = { "1, -2, 3", "-2, -1, 3", "-1, 2, 3", "2, 1, 3" };
		frame();
		for (int rotation = 0; rotation < 4; rotation++) {
			shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(rotation);
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 1, 2, 3 }).build());
			assertEquals("ZRenderer.nativePassAccelerometer(" + expected[rotation] + ")", frame().get(0));
		}
	}
}
