// Stand-in for Play Games' Snapshot: an opened saved game (a copy; commitAndClose stores it).
package com.google.android.gms.games.snapshot;

public class Snapshot {
	private final SnapshotMetadata metadata;
	private final SnapshotContents contents;

	public Snapshot(String uniqueName, long lastModifiedTimestamp, byte[] data) {
		metadata = new SnapshotMetadata(uniqueName, lastModifiedTimestamp);
		contents = new SnapshotContents(data);
	}

	public SnapshotMetadata getMetadata() {
		return metadata;
	}

	public SnapshotContents getSnapshotContents() {
		return contents;
	}
}
