package com.zf3.threads;

import android.opengl.GLSurfaceView;

/**
 * Runs work on the game's GL thread, where the engine expects its callbacks.
 */
public class ThreadManager {

	private final GLSurfaceView view;

	public ThreadManager(GLSurfaceView view) {
		this.view = view;
	}

	public void post(Runnable runnable) {
		view.queueEvent(runnable);
	}
}
