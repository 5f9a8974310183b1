// Stand-in for the Facebook SDK's GraphRequest: asks the in-memory GraphServer and answers on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
	private final AccessToken accessToken;
	private final String graphPath;
	private final Callback callback;

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}

	public interface GraphJSONArrayCallback {
		void onCompleted(JSONArray objects, GraphResponse response);
	}

	/** The server holds every field it has and only reads, so parameters and the method (null: GET) change nothing. */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, String httpMethod,
			Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static GraphRequest newGraphPathRequest(AccessToken accessToken, String graphPath, Callback callback) {
		return new GraphRequest(accessToken, graphPath, null, null, callback);
	}

	public static GraphRequest newMyFriendsRequest(AccessToken accessToken, final GraphJSONArrayCallback callback) {
		return new GraphRequest(accessToken, "me/friends", null, null, new Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				callback.onCompleted(response.getJSONArray(), response);
			}
		});
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onCompleted(GraphServer.answer(accessToken, graphPath));
			}
		});
	}
}
