package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;

/**
 * The game's side of cloud saving; every call comes on the GL thread.
 */
public interface CloudStorageDelegate {
	/**
	 * Returns the state that settles a conflict between two saved states, or null when they can't be merged.
	 */
	Map<String, Object> mergeStates(Iterator<Map.Entry<String, Object>> local, Iterator<Map.Entry<String, Object>> cloud);

	void reset();

	void onLoadComplete(int slot, boolean success);
}
