/*
 * Drives a ZFacebook through login, logout, Graph reads and friend invites against GraphServer,
 * which is reseeded with three users before each test, and reads what the engine was told through
 * EngineLog. Login and invite start an activity for result, and answer() completes it the way
 * Android would, so each test picks the outcome. Friends pass through an override of
 * friendsListLoaded that records them before handing them on. Tests that need a signed-in user set
 * the current AccessToken directly rather than going through the login flow.
 */
package com.zf.socialgamingnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphServer;
import com.zaldelix.thieves.EngineLog;
import com.zaldelix.thieves.ThievesActivity;
import com.zaldelix.thieves.ThievesView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The engine's Facebook calls on a ZFacebook made with the running activity and its view. */
@RunWith(RobolectricTestRunner.class)
public class ZFacebookTest {
	private ThievesActivity activity;
	private ZFacebook facebook;
	private EngineLog engine;
	/** The friends the engine got, as "id name". */
	private final List<String> friends = new CopyOnWriteArrayList<String>();
	/**
	 * The one read permission that every login call in these tests asks for.
	 */
	private final ArrayList<String> perms = new ArrayList<String>(Arrays.asList("public_profile"));

	@Before
	public void start() {
		// GraphServer is driven through static calls, so its state is reset first; otherwise users
		// and the login user would carry over from the previous test.
		GraphServer.reset();
		GraphServer.addUser("1", "Ann", "01/02/1990", "female");
		// User 2 has no birthday or gender, and user 3 has no fields at all; they feed the
		// missing-field and error cases below.
		GraphServer.addUser("2", "Bob", null, null);
		GraphServer.addUser("3", null, null, null);
		// Only this friendship is added, so user 3's friends list is empty, as
		// friendsNoneOrNoToken expects.
		GraphServer.addFriends("1", "2");
		// The user that an answered login flow is expected to sign in.
		GraphServer.setLoginUser("1");
		activity = Robolectric.buildActivity(ThievesActivity.class).create().start().resume().get();
		// The override copies the iterator into a list while recording each friend as "id name",
		// then hands super a fresh iterator, because the original one has already been used up.
		facebook = new ZFacebook(activity, activity.gameView) {
			@Override
			public void friendsListLoaded(Iterator<ZFacebookFriend> list) {
				List<ZFacebookFriend> got = new ArrayList<ZFacebookFriend>();
				while (list.hasNext()) {
					ZFacebookFriend f = list.next();
					got.add(f);
					friends.add(f.getId() + " " + f.getName());
				}
				super.friendsListLoaded(got.iterator());
			}
		};
		((ThievesView) activity.gameView).addListener(facebook);
		engine = new EngineLog();
	}

	/** Answers the activity the login or invite started, as Android does. */
	private void answer(int resultCode, Intent data) {
		// Takes the oldest activity started for result; if none was started it is null, and
		// sent.intent then throws a NullPointerException.
		ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(sent.intent, resultCode, data);
	}

	private void signIn(String id) {
		AccessToken.setCurrentAccessToken(new AccessToken("t" + id, id));
	}

	@Test
	public void logInReadTheGraphAndInvite() {
		// No token is current yet, so this login has to start the login activity, which answer()
		// then completes.
		facebook.login(perms, true);
		answer(Activity.RESULT_OK, null);
		// The expected token is read only after the answer, because a successful login is expected
		// to have set the current token; before that the call would hit null.
		assertEquals("ZFacebook.onLoggedIn(" + AccessToken.getCurrentAccessToken().getToken() + ")",
				engine.await("ZFacebook.onLoggedIn("));
		facebook.requestUserInfo();
		assertEquals("ZFacebook.userInfoLoaded(1, Ann, 01/02/1990, female)", engine.await("ZFacebook.userInfoLoaded("));
		facebook.requestUserFriendsInfo();
		engine.await("ZFacebook.friendsListLoaded(object)");
		// Only Bob comes through, because user 2 is user 1's one friend.
		assertEquals(Arrays.asList("2 Bob"), friends);
		assertTrue(facebook.canPresentInviteFriendDialog());
		facebook.inviteFriends("https://app.example/link", "https://app.example/p.png");
		answer(Activity.RESULT_OK, new Intent());
		engine.await("ZFacebook.inviteSent()");
	}

	@Test
	public void loginOutcomes() {
		// With a token already current, login is expected to report onLoggedIn at once without
		// starting the login activity, which the null check below confirms.
		signIn("1");
		facebook.login(perms, true);
		assertEquals("ZFacebook.onLoggedIn(t1)", engine.await("ZFacebook.onLoggedIn("));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		facebook.logout();
		assertEquals(1, engine.calls("ZFacebook.onLoggedOut()").size());
		// After logout, a login with false is expected to fail at once rather than start the login
		// activity.
		facebook.login(perms, false);
		engine.await("ZFacebook.onFailedToLogin()");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// A fresh EngineLog, so the count below sees only calls from this point on.
		engine = new EngineLog();
		facebook.login(perms, true);
		answer(Activity.RESULT_CANCELED, null);
		engine.await("ZFacebook.onFailedToLogin()");
		// sync lets any pending engine calls arrive before the test asserts that a cancelled login
		// never reported onLoggedIn.
		EngineLog.sync(activity.gameView);
		assertEquals(0, engine.calls("ZFacebook.onLoggedIn(").size());
	}

	@Test
	public void userDataByPath() {
		// No token is current yet, so even an existing user cannot be read.
		facebook.requestUserData("2");
		engine.await("ZFacebook.userDataLoadError()");
		signIn("1");
		// Only 2 succeeds: nobody is not a user, and 3 exists but has no name. Each path is also
		// the assertion message, so a failure names it.
		for (String path : new String[] { "2", "nobody", "3" }) {
			engine = new EngineLog();
			facebook.requestUserData(path);
			EngineLog.sync(activity.gameView);
			assertEquals(path, "2".equals(path) ? Arrays.asList("ZFacebook.userDataLoaded(2, Bob)")
					: Arrays.asList("ZFacebook.userDataLoadError()"), engine.calls("ZFacebook."));
		}
	}

	@Test
	public void userInfoWithoutFieldsOrWithAGraphError() {
		signIn("2");
		facebook.requestUserInfo();
		// Bob's missing birthday and gender come through as empty strings, which gives the two
		// trailing commas.
		assertEquals("ZFacebook.userInfoLoaded(2, Bob, , )", engine.await("ZFacebook.userInfoLoaded("));
		// User 9 was never added, so the Graph read is expected to fail.
		signIn("9");
		facebook.requestUserInfo();
		engine.await("ZFacebook.userDataLoadError()");
	}

	@Test
	public void friendsNoneOrNoToken() {
		// With no token the request is expected to produce no friendsListLoaded call at all, not
		// an empty list, so sync runs before counting.
		facebook.requestUserFriendsInfo();
		EngineLog.sync(activity.gameView);
		assertEquals(0, engine.calls("ZFacebook.friendsListLoaded(").size());
		signIn("3");
		facebook.requestUserFriendsInfo();
		// User 3 has no friends, so the callback still comes, with an empty list.
		engine.await("ZFacebook.friendsListLoaded(object)");
		assertEquals(0, friends.size());
	}

	@Test
	public void inviteCancelledOrFailed() {
		// The picture may be null; a cancelled invite dialog is expected to report inviteError.
		facebook.inviteFriends("https://app.example/link", null);
		answer(Activity.RESULT_CANCELED, null);
		engine.await("ZFacebook.inviteError()");
		engine = new EngineLog();
		facebook.inviteFriends("https://app.example/link", null);
		// The error extra wins over RESULT_OK because CallbackManager's dispatch checks it first,
		// so onError runs and inviteSent never does.
		answer(Activity.RESULT_OK, new Intent().putExtra(CallbackManager.EXTRA_ERROR, "network"));
		engine.await("ZFacebook.inviteError()");
		EngineLog.sync(activity.gameView);
		assertEquals(0, engine.calls("ZFacebook.inviteSent(").size());
	}
}
