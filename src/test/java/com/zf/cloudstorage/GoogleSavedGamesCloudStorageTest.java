/*
 * Tests the saved-games cloud storage against a fake Play server: states are backed up per slot as
 * Java-serialized maps, read back by a second storage after refresh, merged on conflict and reset.
 * The resolver passed in records each merge, reset and load callback together with whether it ran
 * on the GL thread, and in these tests each one did. Each test resets the fake server and signs in
 * through the Play services wrapper before building the storage.
 */
package com.zf.cloudstorage;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.PlayServer;
import com.zaldelix.thieves.EngineLog;
import com.zaldelix.thieves.ThievesActivity;
import com.zf.GameView;
import com.zf.socialgamingnetwork.ZGooglePlayServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleSavedGamesCloudStorageTest {
	/**
	 * Callbacks arrive on the GL thread while the test thread reads, so a concurrent list is used.
	 */
	final List<String> told = new CopyOnWriteArrayList<String>();
	final CloudOverrideResolver delegate = new CloudOverrideResolver() {
		@Override
		public Map<String, Object> mergeStates(Iterator<Map.Entry<String, Object>> local, Iterator<Map.Entry<String, Object>> cloud) {
			told.add("merge " + gl());
			// The base merge does the real work; the override only records the call.
			return super.mergeStates(local, cloud);
		}

		@Override
		public void reset() {
			told.add("reset " + gl());
		}

		@Override
		public void onLoadComplete(int slot, boolean success) {
			told.add("load " + slot + " " + success + " " + gl());
		}
	};
	GameView view;
	ZGooglePlayServices games;
	GoogleSavedGamesCloudStorage cloud;

	static boolean gl() {
		// A thread whose name starts with "GLThread" counts as the GL thread, recorded as the last
		// field of each entry.
		return Thread.currentThread().getName().startsWith("GLThread");
	}

	static Map<String, Object> map(String key, Object value) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(key, value);
		return map;
	}

	static Map<String, Object> map(Iterator<Map.Entry<String, Object>> entries) {
		Map<String, Object> map = new HashMap<String, Object>();
		while (entries.hasNext()) {
			Map.Entry<String, Object> e = entries.next();
			map.put(e.getKey(), e.getValue());
		}
		return map;
	}

	static Object server(String slot) throws Exception {
		// Slot data on the fake server is read back with Java deserialization, so tests compare it
		// with maps directly.
		return new ObjectInputStream(new ByteArrayInputStream(PlayServer.snapshotData(slot))).readObject();
	}

	@Before
	public void setUp() {
		PlayServer.reset();
		ThievesActivity activity = Robolectric.buildActivity(ThievesActivity.class).create().start().resume().get();
		view = activity.gameView;
		games = new ZGooglePlayServices(activity, view);
		games.onStart();
		// Runs what the wrapper posted to the main looper during onStart before the storage is
		// built.
		shadowOf(Looper.getMainLooper()).idle();
		cloud = new GoogleSavedGamesCloudStorage(games.getServicesHelper(), view, delegate);
	}

	void done(ZCloudStorage storage) {
		// flush lets the storage finish its work, then sync lets the view's, so GL-thread
		// callbacks are in told before the asserts.
		storage.flush();
		EngineLog.sync(view);
	}

	@Test
	public void backupRefreshRestoreAndReset() throws Exception {
		assertTrue(cloud.isAvailable());
		Map<String, Object> state = map("gold", 120);
		state.put("level", "3");
		cloud.backup(state, 0);
		cloud.backup(map("gold", 7), 1);
		cloud.flush();
		assertEquals(state, server("0"));
		GoogleSavedGamesCloudStorage other = new GoogleSavedGamesCloudStorage(games.getServicesHelper(), view, delegate);
		// A fresh storage has nothing local; after refresh(0) both slot 0 and slot 1 restore from
		// the server.
		other.refresh(0);
		done(other);
		assertEquals("[load 0 true true]", told.toString());
		assertEquals(state, map(other.restore(0)));
		assertEquals(map("gold", 7), map(other.restore(1)));
		other.resetCloudData();
		done(other);
		assertEquals("reset true", told.get(1));
		assertFalse(other.restore(0).hasNext());
		// Reset leaves empty maps on the server for both slots, not missing data.
		assertEquals(new HashMap<String, Object>(), server("0"));
		assertEquals(new HashMap<String, Object>(), server("1"));
	}

	@Test
	public void conflictsMergeOnSlotZeroOnly() throws Exception {
		cloud.backup(map("gold", 1), 0);
		cloud.backup(map("gold", 1), 1);
		cloud.flush();
		for (String slot : new String[] { "0", "1" }) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			new ObjectOutputStream(bytes).writeObject(map("gold", 9));
			// Both slots now differ between this device and the server.
			PlayServer.writeFromOtherDevice(slot, bytes.toByteArray());
		}
		cloud.refresh(0);
		done(cloud);
		assertEquals("[merge true, load 0 true true]", told.toString());
		Map<String, Object> merged = map(cloud.restore(0));
		// The cloud's version (the other device's) wins the merge; slot 1 keeps this device's without one.
		assertEquals(9, merged.get("gold"));
		assertNotNull(merged.get("TEMPLATE"));
		assertEquals(merged, server("0"));
		assertEquals(map("gold", 1), map(cloud.restore(1)));
		assertEquals(map("gold", 1), server("1"));

		// Another device empties slot 0, and its empty state overrides this device's.
		PlayServer.writeFromOtherDevice("0", new byte[0]);
		cloud.refresh(0);
		// A merge that failed on the GL thread would hold the worker for ever.
		cloud.exe.submit(new Runnable() {
			public void run() {
			}
		}).get(60, TimeUnit.SECONDS);
		EngineLog.sync(view);
		assertEquals("[merge true, load 0 true true, merge true, load 0 true true]", told.toString());
		assertEquals("[TEMPLATE]", map(cloud.restore(0)).keySet().toString());
	}

	@Test
	public void signedOutOrNullStoresNothing() {
		games.signInButtonPressed();
		// After the button press the storage reports unavailable, and the backup below reaches no
		// server.
		assertFalse(cloud.isAvailable());
		cloud.backup(map("gold", 1), 0);
		cloud.refresh(1);
		done(cloud);
		assertNull(PlayServer.snapshotData("0"));
		// Even unavailable, refresh reports slot 1 as failed, on the GL thread.
		assertEquals("[load 1 false true]", told.toString());
		ZCloudStorage none = new NullCloudStorage();
		none.backup(map("gold", 1), 0);
		// The null storage is never available and restores nothing.
		assertFalse(none.isAvailable() || none.restore(0).hasNext());
	}
}
