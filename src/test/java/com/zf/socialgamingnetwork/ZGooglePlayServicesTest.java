/*
 * Exercises ZGooglePlayServices and ZGooglePlus on a running ThievesActivity against PlayServer,
 * which is reset and given two achievements before each test: one plain and one incremental with
 * ten steps. The games object is hooked into the view as both callback and listener, and what it
 * tells the engine is read back through EngineLog. Tests sign in through onStart or the sign-in
 * button, read achievement state back from PlayServer, and answer started activities through the
 * ShadowActivity to cover sign-out results and refused sign-ins.
 */
package com.zf.socialgamingnetwork;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.PlayServer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.plus.model.people.Person;
import com.zaldelix.thieves.EngineLog;
import com.zaldelix.thieves.ThievesActivity;
import com.zaldelix.thieves.ThievesView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ZGooglePlayServicesTest {
	/**
	 * Server ids of the two achievements; the game reports them as game.first_steal and
	 * game.steal_ten, and the engine is expected to receive first_steal and steal_ten.
	 */
	static final String STEAL = "CgkIach_first_steal", TEN = "CgkIach_steal_ten";
	ThievesActivity activity;
	ThievesView view;
	ShadowActivity shadow;
	EngineLog engine;
	ZGooglePlayServices games;

	@Before
	public void setUp() {
		PlayServer.reset();
		PlayServer.defineAchievement(STEAL, false, 0);
		// Incremental with 10 steps, so a reported percent p is expected to become p/10 steps.
		PlayServer.defineAchievement(TEN, true, 10);
		activity = Robolectric.buildActivity(ThievesActivity.class).create().start().resume().get();
		shadow = shadowOf(activity);
		view = (ThievesView) activity.gameView;
		engine = new EngineLog();
		// As the engine makes it.
		games = new ZGooglePlayServices(activity, view);
		view.addCallback(games);
		view.addListener(games);
	}

	/**
	 * Lets calls posted through the view reach the EngineLog before the test counts them, which
	 * matters most when a test asserts that a call did not happen.
	 */
	void sync() {
		EngineLog.sync(view);
	}

	static Achievement server(String id) {
		return PlayServer.achievement(id);
	}

	@Test
	public void playGames() {
		games.onStart();
		engine.await("ZGooglePlayServices.nativeScorerSignedIn()");
		assertTrue(games.reportAchievementUnlock("game.first_steal"));
		assertTrue(games.reportAchievementValue("game.steal_ten", 4));
		sync();
		// Each change reloads the list and pushes every named achievement.
		assertEquals("[ZGooglePlayServices.nativeUpdateAchievement(first_steal, true, 0), ZGooglePlayServices.nativeUpdateAchievement(steal_ten, false, 4)]",
				engine.calls("ZGooglePlayServices.nativeUpdate").subList(2, 4).toString());
		// Only steal_ten is still locked, at 4 of 10 steps.
		assertEquals(1, games.getLockedAchievementsCount());
		games.reportScoreForCategory(120, "game.best_score");
		// The category game.best_score is expected to reach the leaderboard CgkIlb_best_score.
		assertEquals(120L, (long) PlayServer.score("CgkIlb_best_score"));
		games.showAchievementsView();
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		// Both views are started for result with request code 5001, so only the action tells them
		// apart.
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS 5001", started.intent.getAction() + " " + started.requestCode);
		games.showLeaderboardsView();
		started = shadow.getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS 5001", started.intent.getAction() + " " + started.requestCode);
		assertEquals("player-1", games.playerId());
		// The button toggles: pressed while signed in it signs out, and pressed again it signs
		// back in.
		games.signInButtonPressed();
		engine.await("ZGooglePlayServices.nativeScorerSignedOut()");
		games.signInButtonPressed();
		engine.await("ZGooglePlayServices.nativeScorerSignedIn()");
	}

	@Test
	public void signInIsToldOnceAndTheViewsResult10001SignsOut() {
		games.onStart();
		engine.await("ZGooglePlayServices.nativeScorerSignedIn()");
		games.onStop();
		games.onStart();
		sync();
		// Reconnecting reloads the list, with both achievements still locked, yet the engine hears
		// of the sign-in only once.
		assertEquals(2, games.getLockedAchievementsCount());
		assertEquals(1, engine.calls("ZGooglePlayServices.nativeScorerSignedIn").size());
		games.showAchievementsView();
		// Result code 10001 from the achievements view is expected to sign the player out: the
		// engine is told, isPlayerLoggedIn turns false and the locked count reads -1.
		shadow.receiveResult(shadow.getNextStartedActivity(), 10001, null);
		engine.await("ZGooglePlayServices.nativeScorerSignedOut()");
		assertFalse(games.isPlayerLoggedIn());
		assertEquals(-1, games.getLockedAchievementsCount());
	}

	@Test
	public void refusedSignInIsResolvedThroughTheSignInActivity() {
		// From here on PlayServer refuses sign-in, so onStart only ends in nativeScorerSignedOut.
		PlayServer.signInRefused = true;
		games.onStart();
		engine.await("ZGooglePlayServices.nativeScorerSignedOut()");
		games.signInButtonPressed();
		// The resolution activity is started by way of the main looper, so the looper is idled
		// before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent resolution = shadow.getNextStartedActivity();
		assertEquals(ConnectionResult.ACTION_SIGN_IN, resolution.getAction());
		// Ignored while working; a cancel after onStop is skipped once.
		games.signInButtonPressed();
		sync();
		games.onStop();
		shadow.receiveResult(resolution, Activity.RESULT_CANCELED, null);
		sync();
		// Only the signed-out call from onStart has reached the engine: neither the second press
		// nor the first cancel after onStop added one, and no second resolution was started.
		assertEquals(1, engine.calls("ZGooglePlayServices.nativeScorerSigned").size());
		assertNull(shadow.getNextStartedActivity());
		// A cancel that comes after the skipped one is reported as signed out.
		shadow.receiveResult(resolution, Activity.RESULT_CANCELED, null);
		sync();
		assertEquals(2, engine.calls("ZGooglePlayServices.nativeScorerSignedOut").size());
		games.signInButtonPressed();
		shadowOf(Looper.getMainLooper()).idle();
		PlayServer.signInRefused = false;
		// Once the refusal is lifted, a RESULT_OK from the resolution completes the sign-in.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, null);
		engine.await("ZGooglePlayServices.nativeScorerSignedIn()");
	}

	@Test
	public void achievementsByIdAndPercent() {
		// Before sign-in, every report returns false.
		assertFalse(games.reportAchievementUnlock("game.first_steal"));
		games.onStart();
		engine.await("ZGooglePlayServices.nativeScorerSignedIn()");
		// Unknown names return false, with or without the game. prefix.
		assertFalse(games.reportAchievementUnlock("game.nope"));
		assertFalse(games.reportAchievementValue("nope", 1));
		assertFalse(games.reportAchievementPercent("game.nope", 50));
		games.reportAchievementPercent("game.first_steal", 99.9);
		games.reportAchievementValue("game.steal_ten", 2);
		sync();
		// 99.9 percent of a plain achievement only reveals it; the unlock below needs 100.
		assertEquals(Achievement.STATE_REVEALED, server(STEAL).getState());
		games.reportAchievementPercent("game.steal_ten", 50);
		sync();
		assertEquals(5, server(TEN).getCurrentSteps());
		games.reportAchievementPercent("game.steal_ten", 54);
		sync();
		// 54 percent is 5.4 steps and stays at 5, while 56 percent is 5.6 and becomes 6, so
		// percents are expected to round to the nearest step.
		assertEquals(5, server(TEN).getCurrentSteps());
		games.reportAchievementPercent("game.steal_ten", 56);
		sync();
		assertEquals(6, server(TEN).getCurrentSteps());
		EngineLog pushed = new EngineLog();
		// Steps never go back: 50 percent after 6 steps leaves the server at 6, and the first push
		// still says 6.
		games.reportAchievementPercent("game.steal_ten", 50);
		games.reportAchievementPercent("game.first_steal", 100);
		sync();
		assertEquals(Achievement.STATE_UNLOCKED, server(STEAL).getState());
		assertEquals("ZGooglePlayServices.nativeUpdateAchievement(steal_ten, false, 6)", pushed.lines().get(0));
		pushed = new EngineLog();
		// A report on an already unlocked achievement keeps it unlocked, and only that one
		// achievement is pushed.
		games.reportAchievementPercent("game.first_steal", 10);
		sync();
		assertEquals("[ZGooglePlayServices.nativeUpdateAchievement(first_steal, true, 1)]", pushed.lines().toString());
	}

	@Test
	public void googlePlus() {
		PlayServer.player = new Person("p1", "Ann", "http://img/ann", "1990-02-03", 1);
		PlayServer.addPerson(new Person("f1", "Bob", null, null, 0), true);
		// ZGooglePlus shares the games object's services helper, so games.onStart alone is
		// expected to bring in the local player and friends.
		ZGooglePlus plus = new ZGooglePlus(activity, view, games.getServicesHelper());
		games.onStart();
		engine.await("ZGooglePlus.onLocalPlayerReceived(p1, Ann, http://img/ann, 1990-02-03, female)");
		engine.await("ZGooglePlus.onFriendsReceived(object)");
		plus.loadPlayer("f1");
		engine.await("ZGooglePlus.onPlayerReceived(f1, Bob, null)");
	}

	@Test
	public void googlePlusLoadErrors() {
		ZGooglePlus plus = new ZGooglePlus(activity, view, games.getServicesHelper());
		games.onStart();
		sync();
		plus.loadPlayer("x");
		sync();
		PlayServer.peopleUnreachable = true;
		plus.loadPlayer("player-1");
		sync();
		games.signInButtonPressed();
		plus.loadPlayer("player-1");
		sync();
		// Three kinds of error are expected: an unknown id gives an empty message, an unreachable
		// people service gives its status text, and after signing out the request gives
		// sign_in_required.
		assertEquals("[ZGooglePlus.onLoadError(x, ), ZGooglePlus.onLoadError(player-1, Status{statusCode=7}), "
				+ "ZGooglePlus.onLoadError(player-1, sign_in_required)]", engine.calls("ZGooglePlus.onLoad").toString());
	}
}
