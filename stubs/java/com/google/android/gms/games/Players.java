// Stand-in for Play Games' Players API: the signed-in player of the in-memory PlayServer.
package com.google.android.gms.games;

import com.google.android.gms.PlayServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Players {
	public String getCurrentPlayerId(GoogleApiClient client) {
		PlayServer.requireConnected(client);
		Person player = PlayServer.player;
		return player != null ? player.getId() : null;
	}
}
