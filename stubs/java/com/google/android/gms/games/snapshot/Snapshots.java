// Stand-in for Play Games' Snapshots API (saved games): open, commit, discard, load and conflict resolution against the in-memory PlayServer.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.PlayServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

public class Snapshots {
	public static class LoadSnapshotsResult implements Result {
		private final Status status = new Status(GamesStatusCodes.STATUS_OK);
		private final SnapshotMetadataBuffer snapshots;

		LoadSnapshotsResult(SnapshotMetadataBuffer snapshots) {
			this.snapshots = snapshots;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public SnapshotMetadataBuffer getSnapshots() {
			return snapshots;
		}
	}

	/** On STATUS_SNAPSHOT_CONFLICT it also holds the other device's version and the id to settle the conflict with. */
	public static class OpenSnapshotResult implements Result {
		private final Status status;
		private final Snapshot snapshot;
		private final Snapshot conflictingSnapshot;
		private final String conflictId;

		public OpenSnapshotResult(int statusCode, Snapshot snapshot, Snapshot conflictingSnapshot, String conflictId) {
			this.status = new Status(statusCode);
			this.snapshot = snapshot;
			this.conflictingSnapshot = conflictingSnapshot;
			this.conflictId = conflictId;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public Snapshot getSnapshot() {
			return snapshot;
		}

		public Snapshot getConflictingSnapshot() {
			return conflictingSnapshot;
		}

		public String getConflictId() {
			return conflictId;
		}
	}

	public static class CommitSnapshotResult implements Result {
		private final Status status = new Status(GamesStatusCodes.STATUS_OK);

		@Override
		public Status getStatus() {
			return status;
		}
	}

	/** Lists the stored saved games (there is no cache to force past). */
	public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
		PlayServer.requireConnected(client);
		return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult(new SnapshotMetadataBuffer(PlayServer.snapshotMetadata())));
	}

	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
		PlayServer.requireConnected(client);
		return new PendingResult<OpenSnapshotResult>(PlayServer.openSnapshot(name, createIfNotFound));
	}

	/** Stores the snapshot's contents under its name. */
	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
		PlayServer.requireConnected(client);
		PlayServer.commitSnapshot(snapshot);
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult());
	}

	/** Closes an opened snapshot without storing it: the server keeps what it had. */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
		PlayServer.requireConnected(client);
	}

	/** Settles the conflict with the chosen snapshot's contents and answers as a new open of it. */
	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
		PlayServer.requireConnected(client);
		return new PendingResult<OpenSnapshotResult>(PlayServer.resolveSnapshotConflict(conflictId, snapshot));
	}
}
