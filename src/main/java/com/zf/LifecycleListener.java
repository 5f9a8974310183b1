package com.zf;

/**
 * Told of the game activity's pause, resume and destroy, on the UI thread.
 */
public interface LifecycleListener {
	void zOnResume();

	void zOnPause();

	void zOnDestroy();
}
