// Stand-in for the Facebook SDK's GraphResponse: an object, an array or an error from the Graph stand-in.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphResponse {
	private final JSONObject object;
	private final JSONArray array;
	private final FacebookRequestError error;

	GraphResponse(JSONObject object, JSONArray array, FacebookRequestError error) {
		this.object = object;
		this.array = array;
		this.error = error;
	}

	public JSONObject getJSONObject() {
		return object;
	}

	public JSONArray getJSONArray() {
		return array;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
