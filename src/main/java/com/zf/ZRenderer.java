/*
 * Bridges GLSurfaceView renderer callbacks to native methods and feeds them input on each frame.
 * Touch events are queued per pointer in synchronized TouchSequence objects, then drained inside
 * onDrawFrame just before the native draw. Accelerometer readings are remapped to the screen
 * rotation and stored, and the latest values are passed on every frame. The native view is created
 * once: on the first frame, or on frame 200 when the build type contains "debug". Until then no
 * touches, sensor values or draw calls reach native code. Frame deltas come from the wall clock,
 * and below 60 fps drawFrame sleeps out the rest of each frame.
 */
package com.zf;

import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;

import com.zaldelix.thieves.config.AppConfig;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class ZRenderer implements GLSurfaceView.Renderer {
	/**
	 * Static, so every renderer instance shares these wall-clock stamps of the current and
	 * previous frame.
	 */
	static long mills;
	static long oldmills;
	static long deltaTime;
	public AssetManager assetManager;
	public ZJNIManager jniManager;
	public int width;
	public int height;

	/** Default fps */
	protected static int MAX_FPS = 62;
	/** Expected in milliseconds */
	protected static long FRAME_LENGTH = 1000 / MAX_FPS;

	protected static final int delayedFrames = 200;
	protected static final boolean delayedDebug = AppConfig.BUILD_TYPE.contains("debug");

	/**
	 * In debug builds this counts frames; otherwise it is a 0/1 flag meaning the native view was
	 * created.
	 */
	int delay = 0;

	/** Accelerometer data */
	protected float[] accelerometerValues = { 0, 0, 0 };

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeSurfaceCreated();
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		oldmills = mills;
		mills = System.currentTimeMillis();
		// On the very first frame there is no previous stamp, so the delta becomes 0 instead of
		// the whole epoch time.
		if (oldmills == 0) {
			oldmills = mills;
		}
		deltaTime = mills - oldmills;

		boolean readyToDraw;
		if (delayedDebug) {
			delay++;

			// Equality makes nativeViewCreated run exactly once, on frame 200; drawing starts on
			// frame 201.
			if (delay == delayedFrames) {
				nativeViewCreated(jniManager, assetManager);
			}

			readyToDraw = delay > delayedFrames;
		} else {
			if (delay == 0) {
				nativeViewCreated(jniManager, assetManager);
				delay = 1;
			}

			readyToDraw = true;
		} 

		if (readyToDraw) {
			// Points go out slot by slot, with the slot index as finger and the type ordinal (DOWN
			// 0, MOVE 1, UP 2, CANCEL 3).
			for (int i = 0; i < MAX_TOUCHES; i++) {
				if (touchsequences[i].hasPoints()) {
					for (TouchSequence.TouchPoint tp : touchsequences[i].drainPoints()) {
						nativePassTouch(tp.x, tp.y, i, tp.type.ordinal());
					}
				}
			}
			nativePassAccelerometer(accelerometerValues[0],
					accelerometerValues[1], accelerometerValues[2]);
			drawFrame(deltaTime);
		}
	}
	private void drawFrame(long deltaTime){
		nativeDrawFrame(deltaTime);
		
		// Elapsed time is measured from mills, set at the start of onDrawFrame. Example: after
		// setFps(30) FRAME_LENGTH is 33, so a 10 ms native draw is followed by a 23 ms sleep.
		if (MAX_FPS < 60) {
			long elapsed = System.currentTimeMillis() - mills;
			if (elapsed < FRAME_LENGTH) {
				try {
					Thread.sleep(FRAME_LENGTH - elapsed);
				} catch (InterruptedException e) {
					// Continue in case of interrupted
				}
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		this.width = width;
		this.height = height;
		nativeSurfaceChanged(width, height);
	}

	public native void nativeOnPause();

	public native void nativeOnResume();

	public native void nativeOnDestroy();

	public native void nativeSaveState(Bundle state);

	public native void nativeRestoreState(Bundle state);

	public native boolean nativeBackPressed();

	public native boolean nativeMenuPressed();

	public native void nativeEmulateResolution(int width, int height);

	public native void nativeResetEmulatedResolution();

	private native void nativePassTouch(float x, float y, int finger, int type);

	private native void nativeViewCreated(ZJNIManager manager,
			AssetManager assetManager);

	private native void nativeDrawFrame(long deltaTime);

	private native void nativeSurfaceChanged(long surfaceWidth,
			long surfaceHeight);

	private native void nativeSurfaceCreated();

	private native void nativePassAccelerometer(float x, float y, float z);

	protected static final int MAX_TOUCHES = 5;

	/**
	 * Static and shared by all instances; the static block fills every slot, so entries are never
	 * null.
	 */
	protected static TouchSequence[] touchsequences = new TouchSequence[MAX_TOUCHES];

	static {
		for (int i = 0; i < MAX_TOUCHES; i++)
			touchsequences[i] = new TouchSequence();
	}

	/**
	 * touchNum is the pointer index within the event, while the pointer id picks the slot, so a
	 * finger keeps its slot while others lift. Ids of 5 or more are dropped.
	 */
	protected void addEventToTouchSequences(int touchNum, MotionEvent event,
			TouchSequence.TouchType type) {
		int pointerId = MotionEventCompat.getPointerId(event, touchNum);
		
		if (pointerId < MAX_TOUCHES)
			touchsequences[pointerId].addEvent(type, MotionEventCompat.getX(event, touchNum),
					MotionEventCompat.getY(event, touchNum));
	}

	/**
	 * One finger's pending events, filtered into valid DOWN→MOVE→UP/CANCEL transitions; every
	 * method locks the sequence, so adding and draining cannot interleave.
	 */
	static class TouchSequence {

		enum TouchType {
			DOWN, MOVE, UP, CANCEL
		};

		class TouchPoint {
			public TouchType type;
			public float x;
			public float y;

			TouchPoint(TouchType type, float x, float y) {
				this.type = type;
				this.x = x;
				this.y = y;
			}

			void setPosition(float x, float y) {
				this.x = x;
				this.y = y;
			}
		}

		/**
		 * The type of the last drained point, which stands as the recent state once the queue is
		 * empty; it starts at UP so the first accepted event must be DOWN.
		 */
		TouchType lastType = TouchType.UP;
		LinkedList<TouchPoint> points = new LinkedList<TouchPoint>();

		/**
		 * Hands back a copy of the queue and empties it, remembering the final type for later
		 * filtering; onDrawFrame calls it only after hasPoints is true.
		 */
		public synchronized List<TouchPoint> drainPoints() {
			@SuppressWarnings("unchecked")
			List<TouchPoint> drainedPoints = (List<TouchPoint>) points.clone();
			lastType = points.getLast().type;
			points.clear();
			return drainedPoints;
		}

		@Override
		public synchronized String toString() {
			String result = lastType.toString() + ":";
			for (TouchPoint tp : points)
				result += tp.type.toString() + "->";
			return result;
		}

		/**
		 * Example: DOWN, MOVE(5,5), MOVE(7,7) queues DOWN then a single MOVE at (7,7). A repeated
		 * DOWN, or an UP with no DOWN before it, is dropped.
		 */
		public synchronized void addEvent(TouchType type, float x, float y) {
			boolean hasPoints = !points.isEmpty();
			TouchType recentType = !hasPoints ? lastType : points.getLast().type;
			switch (type) {
			case DOWN:
				if( recentType == TouchType.UP || recentType == TouchType.CANCEL)
					points.addLast(new TouchPoint(type, x, y));
				break;
			case MOVE:
				// Consecutive moves collapse into the queued point; if the earlier MOVE was
				// already drained, a new MOVE point is appended instead.
				if (recentType == TouchType.MOVE && hasPoints) {
					points.getLast().setPosition(x, y);
				}
				else if (recentType == TouchType.DOWN || recentType == TouchType.MOVE) {
					points.addLast(new TouchPoint(type, x, y));
				}
				break;
			case UP:
				if (recentType == TouchType.MOVE || recentType == TouchType.DOWN)
					points.addLast(new TouchPoint(type, x, y));
				break;
			case CANCEL:
				if (recentType == TouchType.MOVE || recentType == TouchType.DOWN)
					points.addLast(new TouchPoint(type, x, y));
				break;
			}
		}

		public synchronized boolean hasPoints() {
			return !points.isEmpty();
		}

		public synchronized void cancel() {
			// Queues a CANCEL only if the finger is down or moving; the coordinates lie far
			// outside any screen.
			addEvent(TouchType.CANCEL, -1000000, -1000000);
		}

		public synchronized void clear() {
			points.clear();
		}
	}

	/**
	 * ACTION_DOWN and ACTION_UP use index 0, pointer actions use the action index, and MOVE and
	 * CANCEL apply to every pointer. Always reports the event as consumed.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (MotionEventCompat.getActionMasked(event)) {
		case MotionEvent.ACTION_DOWN:
			addEventToTouchSequences(0, event, TouchSequence.TouchType.DOWN);
			
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			addEventToTouchSequences(MotionEventCompat.getActionIndex(event), event, TouchSequence.TouchType.DOWN);
			break;

		case MotionEvent.ACTION_MOVE:
			for (int i = 0, count = MotionEventCompat.getPointerCount(event); i < count; ++i)
				addEventToTouchSequences(i, event, TouchSequence.TouchType.MOVE);

			break;

		case MotionEvent.ACTION_UP:
			addEventToTouchSequences(0, event, TouchSequence.TouchType.UP);
			break;

		case MotionEvent.ACTION_POINTER_UP:
			addEventToTouchSequences(MotionEventCompat.getActionIndex(event), event, TouchSequence.TouchType.UP);
			break;
		case MotionEvent.ACTION_CANCEL:
			for (int i = 0, count = MotionEventCompat.getPointerCount(event); i < count; ++i)
				addEventToTouchSequences(i, event, TouchSequence.TouchType.CANCEL);
			break;
		}
		return true;
	}

	/**
	 * Converts from canonical device orientation (portrait) to the screen
	 * orientation given as a rotation index.
	 */
	static void canonicalOrientationToScreenOrientation(int rotation,
			float[] in, float[] out) {
		// Each row is {x sign, y sign, source index for x, source index for y}, and the rotation
		// selects the row. Example: rotation 1 gives out[0] = -in[1] and out[1] = -in[0].
		int[][] permutations = {
		// remap/rotate in order to use the "standard" coordinate system for the
		// sensors
		// {remap Xnew, remap Ynew, x idx, y idx }
		{ 1, -1, 0, 1 }, // portrait
				{ -1, -1, 1, 0 }, // landscape
				{ -1, 1, 0, 1 }, // reverse portrait
				{ 1, 1, 1, 0 }, // reverse landscape
		};

		int[] permutation = permutations[rotation];
		out[0] = permutation[0] * in[permutation[2]];
		out[1] = permutation[1] * in[permutation[3]];
		out[2] = in[2]; // no direction on Z, so can be ignored
	}

	/**
	 * Only accelerometer events update the stored values; other sensor types are ignored.
	 */
	public void onSensorChanged(SensorEvent event, int rotation) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_ACCELEROMETER:
			canonicalOrientationToScreenOrientation(rotation, event.values, accelerometerValues);
			return;
		default:
			break;
		}
	}

	public void cancelAllTouches() {
		for (int i = 0; i < MAX_TOUCHES; i++)
			touchsequences[i].cancel();
	}
	
	/**
	 * Drops queued points but keeps each lastType, so the next accepted event still follows the
	 * drained state.
	 */
	public void clearTouchQueue() {
		for (int i = 0; i < MAX_TOUCHES; i++)
			touchsequences[i].clear();
	}
	
	public ZRenderer(){
	}
	
	/**
	 * Static, so this changes every renderer; any value of 60 or more turns off the sleep in
	 * drawFrame.
	 */
	public void setFps(int fps) {
		MAX_FPS = fps;
		FRAME_LENGTH = 1000 / MAX_FPS;
	}
}
