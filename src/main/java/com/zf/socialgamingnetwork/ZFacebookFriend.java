/*
 * Holds a friend's id and name, set once by the constructor and only read after that.
 */
package com.zf.socialgamingnetwork;

public class ZFacebookFriend {
	private final String id;
	private final String name;

	public ZFacebookFriend(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
