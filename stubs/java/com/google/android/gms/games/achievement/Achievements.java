// Stand-in for Play Games' Achievements API: unlock, increment and load against the in-memory PlayServer; the view is a plain Intent.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.PlayServer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

/**
 * A class here; in Play Games, Achievements is an interface reached through Games.Achievements.
 */
public class Achievements {
	public static final String ACTION_VIEW_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	public static class UpdateAchievementResult implements Result {
		private final Status status;

		UpdateAchievementResult(int statusCode) {
			status = new Status(statusCode);
		}

		@Override
		public Status getStatus() {
			return status;
		}
	}

	public static class LoadAchievementsResult implements Result {
		/**
		 * Every load answers STATUS_OK here, whereas the library's load can fail, for example on a
		 * network error.
		 */
		private final Status status = new Status(GamesStatusCodes.STATUS_OK);
		private final AchievementBuffer achievements;

		LoadAchievementsResult(AchievementBuffer achievements) {
			this.achievements = achievements;
		}

		@Override
		public Status getStatus() {
			return status;
		}

		public AchievementBuffer getAchievements() {
			return achievements;
		}

		public void release() {
			achievements.release();
		}
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		PlayServer.requireConnected(client);
		return new Intent(ACTION_VIEW_ACHIEVEMENTS);
	}

	public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
		PlayServer.requireConnected(client);
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(PlayServer.unlockAchievement(id)));
	}

	public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
		PlayServer.requireConnected(client);
		return new PendingResult<UpdateAchievementResult>(new UpdateAchievementResult(PlayServer.incrementAchievement(id, numSteps)));
	}

	/** Lists every achievement the server defines (there is no cache to force past). */
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		PlayServer.requireConnected(client);
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(new AchievementBuffer(PlayServer.achievements())));
	}
}
