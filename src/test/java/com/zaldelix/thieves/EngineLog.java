package com.zaldelix.thieves;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads what the engine stand-in received: it appends each "engine: ..." line to the file named by
 * ENGINE_LOG (set by the pom). A log reads only the lines written after it was made.
 */
public final class EngineLog {
	private static final File FILE = new File(System.getenv("ENGINE_LOG"));
	private final long start;

	public EngineLog() {
		start = FILE.length();
	}

	/** The calls since this log was made, without the "engine: " prefix. */
	public List<String> lines() {
		List<String> result = new ArrayList<String>();
		if (!FILE.exists()) {
			return result;
		}
		try (RandomAccessFile in = new RandomAccessFile(FILE, "r")) {
			byte[] bytes = new byte[(int) (in.length() - start)];
			in.seek(start);
			in.readFully(bytes);
			for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
				if (line.startsWith("engine: ")) {
					result.add(line.substring("engine: ".length()));
				}
			}
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return result;
	}

	/** Waits up to ten seconds, idling the main looper, for a call that starts with the text. */
	public String await(String call) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (String line : lines()) {
				if (line.startsWith(call)) {
					return line;
				}
			}
			sleep(10);
		}
		throw new AssertionError("engine never got " + call + "; it got " + lines());
	}

	/** The calls since this log was made that start with the text. */
	public List<String> calls(String call) {
		List<String> result = new ArrayList<String>();
		for (String line : lines()) {
			if (line.startsWith(call)) {
				result.add(line);
			}
		}
		return result;
	}

	/** Idles the main looper, then waits until the view's GL thread has run what was queued. */
	public static void sync(GLSurfaceView view) {
		shadowOf(Looper.getMainLooper()).idle();
		final CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) {
				throw new AssertionError("GL thread did not run");
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
