// Stand-in for Play Games' SnapshotMetadataBuffer: the saved games a load listed.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

public class SnapshotMetadataBuffer extends DataBuffer<SnapshotMetadata> {
	public SnapshotMetadataBuffer(List<SnapshotMetadata> metadata) {
		super(metadata);
	}
}
