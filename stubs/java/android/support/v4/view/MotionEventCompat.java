// Stand-in for the support library's MotionEventCompat: each call hands on to MotionEvent.
package android.support.v4.view;

import android.view.MotionEvent;

public final class MotionEventCompat {
	private MotionEventCompat() {
	}

	public static int getPointerId(MotionEvent event, int pointerIndex) {
		return event.getPointerId(pointerIndex);
	}

	public static float getX(MotionEvent event, int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public static float getY(MotionEvent event, int pointerIndex) {
		return event.getY(pointerIndex);
	}

	public static int getActionMasked(MotionEvent event) {
		return event.getActionMasked();
	}

	public static int getActionIndex(MotionEvent event) {
		return event.getActionIndex();
	}

	public static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}
}
