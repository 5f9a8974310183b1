// Stand-in for Facebook's Graph server: an in-memory graph of users and friend links that whoever runs it fills.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class GraphServer {
	private static final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	private static final Map<String, Set<String>> friends = new LinkedHashMap<String, Set<String>>();
	private static String loginUser;

	private GraphServer() {
	}

	/** Adds a user; null fields are left out of its answers. */
	public static void addUser(String id, String name, String birthday, String gender) {
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("id", id);
		putIfPresent(fields, "name", name);
		putIfPresent(fields, "birthday", birthday);
		putIfPresent(fields, "gender", gender);
		users.put(id, fields);
		friends.put(id, new LinkedHashSet<String>());
	}

	/** Makes two added users friends of each other. */
	public static void addFriends(String id, String otherId) {
		friends.get(id).add(otherId);
		friends.get(otherId).add(id);
	}

	/** The user whom the next successful login signs in ("me" for its token). */
	public static void setLoginUser(String id) {
		loginUser = id;
	}

	public static String getLoginUser() {
		return loginUser;
	}

	/** Empties the graph and forgets the login user and the current token. */
	public static void reset() {
		users.clear();
		friends.clear();
		loginUser = null;
		AccessToken.setCurrentAccessToken(null);
	}

	/** "me" or a user id answers the user's fields, "<me or id>/friends" an array of {id, name}. */
	static GraphResponse answer(AccessToken token, String path) {
		String[] parts = path.split("/");
		String id = "me".equals(parts[0]) ? token.getUserId() : parts[0];
		Map<String, String> user = id == null ? null : users.get(id);
		if (user != null && parts.length == 1) {
			return new GraphResponse(new JSONObject(user), null, null);
		}
		if (user != null && parts.length == 2 && "friends".equals(parts[1])) {
			JSONArray array = new JSONArray();
			for (String friendId : friends.get(id)) {
				Map<String, String> friend = new LinkedHashMap<String, String>();
				friend.put("id", friendId);
				putIfPresent(friend, "name", users.get(friendId).get("name"));
				array.put(new JSONObject(friend));
			}
			return new GraphResponse(null, array, null);
		}
		return new GraphResponse(null, null, new FacebookRequestError("Unknown path: " + path));
	}

	private static void putIfPresent(Map<String, String> fields, String key, String value) {
		if (value != null) {
			fields.put(key, value);
		}
	}
}
