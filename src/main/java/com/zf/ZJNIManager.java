package com.zf;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Named Java objects for the engine, which it reads by name with get.
 */
public class ZJNIManager {

	private final Map<String, Object> objects = Collections.synchronizedMap(new HashMap<String, Object>());

	public void put(String name, Object object) {
		objects.put(name, object);
	}

	/**
	 * Null for a name nothing was put under.
	 */
	public Object get(String name) {
		return objects.get(name);
	}
}
