// Stand-in for Play Games' SnapshotMetadataChange: the stand-in keeps no metadata beyond name and time, so only the empty change exists.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
	public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

	private SnapshotMetadataChange() {
	}
}
