// Stand-in for Play Games' SnapshotMetadata: a saved game's name and when it was last written.
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
	private final String uniqueName;
	private final long lastModifiedTimestamp;

	public SnapshotMetadata(String uniqueName, long lastModifiedTimestamp) {
		this.uniqueName = uniqueName;
		this.lastModifiedTimestamp = lastModifiedTimestamp;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public long getLastModifiedTimestamp() {
		return lastModifiedTimestamp;
	}
}
