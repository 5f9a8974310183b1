// Stand-in for Play Games' SnapshotContents: an opened saved game's bytes.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public class SnapshotContents {
	private byte[] data;

	public SnapshotContents(byte[] data) {
		this.data = data.clone();
	}

	/** Replaces the whole contents. */
	public boolean writeBytes(byte[] content) {
		data = content.clone();
		return true;
	}

	public byte[] readFully() throws IOException {
		return data.clone();
	}
}
