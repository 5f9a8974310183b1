/*
 * Writes SDK messages to the Android log under one fixed tag, at debug, info or error level. The
 * info form that takes a Throwable also logs the Throwable's stack trace.
 */
package sdk.wappier.com;

import android.util.Log;

public class Logger {

    private static final String TAG = "Analytics SDK";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void info(String message, Throwable t) {
        Log.i(TAG, message, t);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
