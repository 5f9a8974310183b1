/*
 * Declares the calls the game makes to a social gaming network; each implementation supplies all
 * of them, so game code can check the player, report progress and open the network's screens
 * without knowing which network is behind them.
 */
package com.zf.socialgamingnetwork;

/**
 * The game-facing calls of a social gaming network: sign-in, achievements and leaderboards.
 */
public interface SocialGamingService {
	boolean isPlayerLoggedIn();

	void showAchievementsView();

	void showLeaderboardsView();

	void resetAchievements();

	/**
	 * Each achievement report takes the achievement's id and returns a boolean; what that result
	 * means is left to the implementation.
	 */
	boolean reportAchievementValue(String achievementID, int value);

	boolean reportAchievementUnlock(String achievementID);

	boolean reportAchievementPercent(String achievementID, double percent);

	/**
	 * The score comes first and the leaderboard id second, the opposite order to the achievement
	 * calls.
	 */
	void reportScoreForCategory(int score, String id);

	int getLockedAchievementsCount();

	boolean isPercentTypeAvailable();

	boolean isIncremental();

	boolean isSyncModeAvailable();

	boolean areAchievementNotificationsDisabled();

	void disableAchievementNotifications();

	boolean isSignInButtonNeeded();

	void signInButtonPressed();

	String playerId();
}
