// Stand-in for Play Games' Leaderboards API: scores go to the in-memory PlayServer; the view is a plain Intent.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.PlayServer;
import com.google.android.gms.common.api.GoogleApiClient;

public class Leaderboards {
	public static final String ACTION_VIEW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		PlayServer.requireConnected(client);
		return new Intent(ACTION_VIEW_LEADERBOARDS);
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		PlayServer.requireConnected(client);
		PlayServer.submitScore(leaderboardId, score);
	}
}
