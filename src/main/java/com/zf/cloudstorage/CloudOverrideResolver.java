package com.zf.cloudstorage;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CloudOverrideResolver implements CloudStorageDelegate {

	@Override
	public Map<String, Object> mergeStates(Iterator<Map.Entry<String, Object>> local, Iterator<Map.Entry<String, Object>> cloud) {
		Map<String, Object> map = new TreeMap<String, Object>();
		// An empty or unreadable cloud state comes as a null iterator and overrides with no entries.
		while (cloud != null && cloud.hasNext()) {
			Map.Entry<String, Object> entry = cloud.next();
			map.put(entry.getKey(), entry.getValue());
		}
		return map;
	}
	
	@Override
	public void reset() {}
	
	@Override
	public void onLoadComplete(int slot, boolean success) {}
}
