// Stand-in for Play Games' Games entry point: its APIs answer from the in-memory PlayServer.
package com.google.android.gms.games;

import com.google.android.gms.PlayServer;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
	public static final Api API = new Api();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Snapshots Snapshots = new Snapshots();
	public static final Players Players = new Players();

	private Games() {
	}

	/** Signs the player out of Games, which leaves the client disconnected. */
	public static PendingResult<Status> signOut(GoogleApiClient client) {
		PlayServer.requireConnected(client);
		client.disconnect();
		return new PendingResult<Status>(new Status(GamesStatusCodes.STATUS_OK));
	}
}
