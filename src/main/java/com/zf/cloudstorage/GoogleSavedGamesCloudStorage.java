/*
 * Keeps up to SLOT_COUNT state maps in Google Play Games snapshots named by slot index, serialized
 * with Java object streams, and caches one map per slot in memory. refresh runs on the executor,
 * loads snapshot metadata, opens and deserializes each slot that has a snapshot, then swaps the
 * new maps into the cache on the GL thread before calling delegate.onLoadComplete. writeToSlot
 * opens or creates the snapshot, writes the bytes, commits without waiting and updates the cache.
 * openSnapshot blocks on every API call, and on a conflict it merges the two states through
 * ConflictResolver, writes the merge back and reopens.
 */
package com.zf.cloudstorage;

import android.opengl.GLSurfaceView;
import android.os.ConditionVariable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.zaldelix.thieves.config.AppConfig;
import com.zf.socialgamingnetwork.GoogleClientProvider;
import com.zf.utils.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GoogleSavedGamesCloudStorage extends ZCloudStorage {

	private static final boolean DEBUG = AppConfig.BUILD_TYPE.contains("debug");
	private static final String TAG = "ZGoogleSavedGamesCloudStorage";

	/**
	 * Cached map for each slot index, null where the slot is empty or was not read; readFromSlot
	 * answers from here with no network call.
	 */
	private final List<Map<String, Object>> slots;
	private final GoogleApiClient client;

	/**
	 * Fills SLOT_COUNT null entries up front so set(i) works for every slot index without the list
	 * having to grow.
	 */
	private static List<Map<String, Object>> newSlots() {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(SLOT_COUNT);
		for (int i = 0; i < SLOT_COUNT; ++i)
			list.add(null);

		return Collections.synchronizedList(list);
	}

	/**
	 * Deserializes state map
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> deserialize(byte[] data) {
		// Stays null both for an empty array and for bytes that fail to read back, so callers see
		// no difference between the two cases.
		Map<String, Object> map = null;

		// Empty array indicates that storage is empty
		if (data.length != 0) {
			ObjectInputStream in;
			try {
				in = new ObjectInputStream(new ByteArrayInputStream(data));
				map = (Map<String, Object>)in.readObject();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		return map;
	}

	/**
	 * Serializes state map
	 */
	private static byte[] serialize(Map<String, Object> state) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		ObjectOutputStream out;
		try {
			out = new ObjectOutputStream(byteOut);
			out.writeObject(state);
			return byteOut.toByteArray();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Prints map to log
	 */
	private static void logMap(String tag, Map<String, Object> state) {
		// Logs nothing unless the build type contains "debug"; keys whose value is null are left
		// out of the per-key lines.
		if (DEBUG) {
			DebugLog.debug(TAG, tag);
			if (state != null) {
				DebugLog.debug(TAG, "map size = " + state.size());
				for (String key : state.keySet()) {
					Object value = state.get(key);
					if (value != null)
						DebugLog.debug(TAG, key + " - " + value.toString());
				}
			}
		}
	}

	/**
	 * A null map becomes a null iterator, so the delegate sees a missing state as null rather than
	 * as an empty iterator.
	 */
	private static Iterator<Map.Entry<String, Object>> entryIterator(Map<String, Object> map) {
		return map != null ? map.entrySet().iterator() : null;
	}

	public GoogleSavedGamesCloudStorage(GoogleClientProvider clientProvider, GLSurfaceView view, CloudStorageDelegate delegate) {
		super(view, delegate);
		slots = newSlots();
		this.client = clientProvider.getApiClient();
	}

	@Override
	public String getMetaData() {
		return "";
	}

	@Override
	protected boolean writeToSlot(int slot, Map<String, Object> data) {
		DebugLog.info(TAG, "writeToSlot " + slot);
		
		boolean backedUp = false;
		try {
			// Slot indexes outside the cache are only logged and the method returns false.
			if (slot >= 0 && slot < slots.size()) {

				// Open the snapshot, creating if necessary

				Snapshot snapshot = openSnapshot(slot, 0);

				if (snapshot == null)
					DebugLog.info(TAG, "writeToSlot, can't open snapshot");
				else {

					logMap("Writing map to slot(" + slot + "): ", data);

					byte[] dataBytes = serialize(data);
					snapshot.getSnapshotContents().writeBytes(dataBytes);

					// The commit finishes later and its callback only logs the status, so true is
					// returned and the cache updated before the commit's outcome is known.
					Games.Snapshots.commitAndClose(client, snapshot, SnapshotMetadataChange.EMPTY_CHANGE).setResultCallback(
							new ResultCallback() {
								@Override
								public void onResult(Result result) {
									logCommitResult((Snapshots.CommitSnapshotResult)result);
								}

								public void logCommitResult(Snapshots.CommitSnapshotResult r) {
									DebugLog.info(TAG, "Commit result: " + r.getStatus());
								}
							});

					// The cache keeps the caller's map object itself, so later changes to that map
					// show up in readFromSlot.
					slots.set(slot, data);

					backedUp = true;
				}
			}
			else
				DebugLog.debug(TAG, "Invalid slot : " + slot);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return backedUp;
	}

	@Override
	protected Map<String, Object> readFromSlot(int slot) {
		return slot >= 0 && slot < slots.size() ? slots.get(slot) : null;
	}

	@Override
	public boolean isAvailable() {
		boolean isAvailable = false;
		try {
			// Any exception from the client counts as not available.
			isAvailable = client.isConnected();
		}
		catch (Exception e) {
			DebugLog.errorWithThrowable(TAG, "", e);
		}

		return isAvailable;
	}

	@Override
	public void refresh(final int slot) {
		DebugLog.info(TAG, "refresh " + slot);
		// The load runs on the executor because each await() blocks until the API answers.
		exe.execute(new Runnable() {

			@Override
			public void run() {
				try {

					DebugLog.info(TAG, "Loading snapsot...");

					// Passing false lets the API answer from cached metadata instead of forcing a
					// server reload.
					Snapshots.LoadSnapshotsResult snapshotsResult = Games.Snapshots.load(client, false).await();

					SnapshotMetadataBuffer metadataBuffer = snapshotsResult.getSnapshots();

					DebugLog.info(TAG, "Shapshots metadata loaded, status = " + snapshotsResult.getStatus() + ", " + "count = "
							+ metadataBuffer.getCount());

					// Results go into a fresh list so the live cache changes only after every slot
					// is read; if an exception is thrown the old cache stays as it was.
					final List<Map<String, Object>> newSlots = newSlots();

					// Read data from slots
					boolean loaded = true;
					// For each slot index, looks for a snapshot whose unique name is that index as
					// text, e.g. slot 2 matches "2"; a slot with no snapshot gets null.
					for (int i = 0; i < SLOT_COUNT; ++i) {
						Map<String, Object> slotData = null;
						for (SnapshotMetadata metaData : metadataBuffer) {
							if (metaData.getUniqueName().equals("" + i)) {
								Snapshot snapshot = openSnapshot(i, 0);

								// A failed open makes the whole refresh report false, yet the
								// other slots are still read and this slot is left null.
								if (snapshot != null) {
									slotData = deserialize(snapshot.getSnapshotContents().readFully());
									logMap("Read data(" + i + ")", slotData);
									// Only read, so it is closed without a commit.
									Games.Snapshots.discardAndClose(client, snapshot);
								}
								else
									loaded = false;

								break;
							}
						}

						newSlots.set(i, slotData);
					}

					// Released only after the loop, because the metadata objects being iterated
					// belong to this buffer.
					metadataBuffer.release();

					final boolean _loaded = loaded;
					// The cache swap and the callback run in this order on the GL thread, so
					// onLoadComplete already sees the new maps through readFromSlot.
					view.queueEvent(new Runnable() {
						@Override
						public void run() {
							for (int i = 0; i < SLOT_COUNT; ++i)
								slots.set(i, newSlots.get(i));
							delegate.onLoadComplete(slot, _loaded);
						}
					});
				}
				catch (Exception e) {
					e.printStackTrace();
					DebugLog.info(TAG, e.getMessage());
					// On failure the delegate is still told, with false, and the cache keeps its
					// previous maps.
					view.queueEvent(new Runnable() {
						@Override
						public void run() {
							delegate.onLoadComplete(slot, false);
						}
					});
				}
			}
		});
	}

	/**
	 * Opens a snapshot, creating it if it doesn't exist in cloud. If it has conflicts, it tries to resolve them.
	 * Snapshot is not supposed to close after this call.
	 * @param slot
	 *            Snapshot unique name
	 * @param tries
	 *            Number of previous attempts. Pass 0.
	 * @return
	 *         Opened snapshot or null if method failed to open the snapshot
	 */
	public Snapshot openSnapshot(int slot, int tries) {
		Snapshot snapshot = null;

		DebugLog.info(TAG, "openSnapshot, slot = " + slot + ", attempt = " + tries);

		// tries grows by one each time a merged state is written back and the snapshot reopened,
		// so calls with tries 0 to 9 open and tries 10 returns null.
		if (tries + 1 > 10) {
			DebugLog.info(TAG, "openSnapshot, maxAttemptsReached");
		}
		else {
			String name = "" + slot;
			// true asks the API to create the snapshot when no snapshot has this name.
			Snapshots.OpenSnapshotResult openResult = Games.Snapshots.open(client, name, true).await();

			Snapshot current = openResult.getSnapshot();
			if (openResult.getStatus().isSuccess()) {
				// All is ok
				DebugLog.info(TAG, "openSnapshot, success");
				snapshot = current;
			}
			else if (openResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
				byte[] resolution = null;
				int resolveAttempts = 0; 
				// Each resolveConflict call can report a new conflict, so this repeats until the
				// status is something else.
				while (openResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT) {
					DebugLog.info(TAG, "attempt " + (++resolveAttempts));
					Snapshot conflictingSnapshot = openResult.getConflictingSnapshot();

					try {
						// state1 is the conflicting snapshot and state2 the current one; they
						// reach the resolver as local and cloud in that order.
						byte[] state1 = conflictingSnapshot.getSnapshotContents().readFully();
						byte[] state2 = current.getSnapshotContents().readFully();
						
						byte[] conflictResolution = new ConflictResolver(delegate).resolveConflict(slot, state1, state2);
						// From the second round on, the new merge is merged again with the earlier
						// result; for slots other than 0 this keeps the newest conflicting
						// snapshot's bytes.
						resolution = resolution != null ? new ConflictResolver(delegate).resolveConflict(slot, conflictResolution, resolution) : conflictResolution;
					}
					catch (IOException e) {
						e.printStackTrace();
						return snapshot;
					}

					// snapshot is only set outside the conflict branch, so this returns null.
					if (resolution == null) {
						// States could not be merged
						DebugLog.info(TAG, "openSnapshot, can't resolve conflict");
						return snapshot;
					}

					// Resolve conflict with the most recently modified snapshot and retry open.
					DebugLog.info(TAG, "openSnapshot, trying to resolve conflict...");
					// Keeps whichever snapshot was modified later, the conflicting one on a tie;
					// its contents are replaced by the merged bytes after the loop.
					current = current.getMetadata().getLastModifiedTimestamp() > conflictingSnapshot.getMetadata()
							.getLastModifiedTimestamp() ? current : conflictingSnapshot;
					openResult = Games.Snapshots.resolveConflict(client, openResult.getConflictId(), current).await();
					DebugLog.info(TAG, "resolve result :" + openResult.getStatus());

					current = openResult.getSnapshot();
				}
				
				DebugLog.info(TAG, "openSnapshot, conflicts are resolved with " + resolveAttempts + " attempts");

				if (resolution != null) {
					DebugLog.info(TAG, "openSnapshot, writing resolution back to cloud...");
					// Writes the merged bytes into the snapshot the last resolve returned, commits
					// it, then reopens so the caller gets a fresh open snapshot holding the merge.
					openResult.getSnapshot().getSnapshotContents().writeBytes(resolution);

					Games.Snapshots.commitAndClose(client, openResult.getSnapshot(), SnapshotMetadataChange.EMPTY_CHANGE);

					return openSnapshot(slot, ++tries);
				}
				else {
					DebugLog.info(TAG, "openSnapshot, impossible branch");
					snapshot = openResult.getSnapshot();
				}
			}
			else {
				// File was not available
				if (openResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE) {
					DebugLog.info(TAG, "openSnapshot, contents unavailable");
					snapshot = openResult.getSnapshot();
				}
				else {
					// Unknown status: 
					DebugLog.info(TAG, "openSnapshot, unexpectedStatus " + openResult.getStatus());
				}
			}
		}

		return snapshot;
	}

	@Override
	public void resetCloudData() {
		DebugLog.info(TAG, "resetCloudData");
		// Refilled in place with SLOT_COUNT nulls, so every slot index stays valid and the field
		// keeps the same synchronized list.
		slots.clear();
		for (int i = 0; i < SLOT_COUNT; ++i)
			slots.add(null);

		super.resetCloudData();
	}

	/**
	 * For slot 0 the states are merged by the delegate on the GL thread. Otherwise the first state is returned
	 * unchanged without involving delegate.
	 */
	private class ConflictResolver {
		private static final String TAG = "ZGoogleSavedGames conflict resolver";
		/**
		 * Lets the worker thread wait for the GL thread; openSnapshot builds a new resolver for
		 * every merge, so each one starts with its own condition.
		 */
		private ConditionVariable condition = null;

		private final CloudStorageDelegate delegate;

		public ConflictResolver(CloudStorageDelegate delegate) {
			this.delegate = delegate;
		}

		/**
		 * Set on the GL thread before condition.open() and read by the waiting thread after
		 * block() returns.
		 */
		private byte[] resolvedBytes = null;

		private byte[] mergeStates(byte[] local, byte[] cloud) {

			DebugLog.info(TAG, "resolveProgress");
			Map<String, Object> l = deserialize(local);
			Map<String, Object> c = deserialize(cloud);

			logMap("LOCAL", l);
			logMap("CLOUD", c);

			// With CloudOverrideResolver as delegate, the result copies only the current
			// snapshot's entries; a null result leaves the current map as the outcome.
			Map<String, Object> merged = delegate.mergeStates(entryIterator(l), entryIterator(c));

			if (merged == null)
				DebugLog.warn(TAG, "Can't resolve state conflict.");
			else {
				DebugLog.debug(TAG, "Conflict resolved. ");
				logMap("Resolved map: ", merged);

				c = merged;
			}

			// A TEMPLATE entry is added only when the key is missing, so an existing value is
			// kept.
			if (c != null)
				if (!c.containsKey("TEMPLATE"))
					c.put("TEMPLATE", "ZhYgv3XDPkFgIyco7QNG4Yy52X847OYF7zrT1AaMDvVV7VFzw735vwJOBwHAXpga");

			return serialize(c);
		}

		public byte[] resolveConflict(int slot, final byte[] local, final byte[] cloud) {

			// Only slot 0 is merged by the delegate; any other slot returns local unchanged.
			if (slot == 0) {

				if (condition == null)
					condition = new ConditionVariable();
				// Closed before queueing so block() waits for this merge and not an earlier
				// open().
				condition.close();

				view.queueEvent(new Runnable() {
					@Override
					public void run() {
						resolvedBytes = mergeStates(local, cloud);
						condition.open();
					}
				});

				// Waits until the queued merge runs on the GL thread, so calling this from the GL
				// thread itself would never return.
				condition.block();
				return resolvedBytes;
			}
			else {
				return local;
			}
		}
	}
}
