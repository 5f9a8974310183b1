/*
 * Cloud storage that is never available: refresh, backup, reset and flush do nothing, and restore
 * gives an iterator over an empty map.
 */
package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class NullCloudStorage extends ZCloudStorage {

	public NullCloudStorage() {
		// No view or delegate is passed, since no method here queues GL work or calls back.
		super(null, null);
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public void resetCloudData() {}

	@Override
	public void refresh(int slot) {}

	@Override
	public void backup(Map<String, Object> state, int slot) {}

	@Override
	public Iterator<Map.Entry<String, Object>> restore(int slot) {
		return new TreeMap<String, Object>().entrySet().iterator();
	}

	@Override
	public String getMetaData() {
		return "";
	}

	@Override
	public void flush() {}
}
