/*
 * Sends each message straight to the Android log at the level its method names, with no filtering
 * by build type.
 */
package com.zf.utils;

import android.util.Log;

/**
 * The game's log calls, written to the Android log.
 */
public class DebugLog {

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	/**
	 * Same as errorWithThrowable; both pass the throwable, so the log shows its stack trace.
	 */
	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	public static void errorWithThrowable(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
