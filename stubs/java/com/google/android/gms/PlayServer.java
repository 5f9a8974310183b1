// Stand-in for Google's Play services servers: the in-memory state the com.google.android.gms stand-in answers from.
package com.google.android.gms;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.Snapshots;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The one shared "server" of the stand-in: sign-in, the signed-in player and the people they see, Play Games
 * achievements, leaderboard scores and saved games (snapshots), and GCM registrations. Whoever runs the program
 * (a test, a run) sets it up and reads it with the members marked "For runs"; the other public members are the
 * server side of the stand-in's API classes. reset() brings back a fresh server.
 */
public final class PlayServer {
	/** For runs: while true every connect fails with SIGN_IN_REQUIRED (resolved through the sign-in activity). */
	public static volatile boolean signInRefused;
	/** For runs: the signed-in player, as Games player (its id) and Google+ person; null for none. */
	public static volatile Person player;
	/** For runs: while true Google+ people loads fail with NETWORK_ERROR. */
	public static volatile boolean peopleUnreachable;

	private static final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
	private static final Map<String, Long> scores = new HashMap<String, Long>();
	private static final Map<String, Snapshot> snapshots = new TreeMap<String, Snapshot>();
	/** Versions written meanwhile by another device, by name: the next open of that name is a conflict. */
	private static final Map<String, Snapshot> otherDevice = new HashMap<String, Snapshot>();
	private static final Map<String, Person> people = new HashMap<String, Person>();
	private static final List<Person> visible = new ArrayList<Person>();
	private static final List<String> registrationIds = new ArrayList<String>();
	private static long lastStamp;

	static {
		reset();
	}

	private PlayServer() {
	}

	/** For runs: a fresh server; sign-in succeeds, the player is "player-1" and sees no one. */
	public static synchronized void reset() {
		signInRefused = false;
		peopleUnreachable = false;
		player = new Person("player-1", "Player 1", null, null, 0);
		achievements.clear();
		scores.clear();
		snapshots.clear();
		otherDevice.clear();
		people.clear();
		visible.clear();
		registrationIds.clear();
	}

	/** Games calls on a client that is not connected throw, as the real ones do. */
	public static void requireConnected(GoogleApiClient client) {
		if (!client.isConnected())
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
	}

	/** For runs: defines an achievement, locked and with no steps. */
	public static synchronized void defineAchievement(String id, boolean incremental, int totalSteps) {
		int type = incremental ? Achievement.TYPE_INCREMENTAL : Achievement.TYPE_STANDARD;
		achievements.put(id, new Achievement(id, type, Achievement.STATE_REVEALED, 0, totalSteps));
	}

	/** For runs: the achievement as the server has it, or null. */
	public static synchronized Achievement achievement(String id) {
		return achievements.get(id);
	}

	public static synchronized List<Achievement> achievements() {
		return new ArrayList<Achievement>(achievements.values());
	}

	/** Unlocks (an incremental one gets all its steps); answers a GamesStatusCodes code. */
	public static synchronized int unlockAchievement(String id) {
		Achievement a = achievements.get(id);
		if (a == null)
			return GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
		achievements.put(id, new Achievement(id, a.getType(), Achievement.STATE_UNLOCKED, a.getTotalSteps(), a.getTotalSteps()));
		return GamesStatusCodes.STATUS_OK;
	}

	/** Adds steps up to the total, unlocking on reaching it; answers a GamesStatusCodes code. */
	public static synchronized int incrementAchievement(String id, int steps) {
		Achievement a = achievements.get(id);
		if (a == null)
			return GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN;
		if (a.getType() != Achievement.TYPE_INCREMENTAL)
			return GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
		int current = Math.min(a.getTotalSteps(), a.getCurrentSteps() + steps);
		int state = current >= a.getTotalSteps() ? Achievement.STATE_UNLOCKED : a.getState();
		achievements.put(id, new Achievement(id, a.getType(), state, current, a.getTotalSteps()));
		return GamesStatusCodes.STATUS_OK;
	}

	/** Keeps the best (highest) score of each leaderboard. */
	public static synchronized void submitScore(String leaderboardId, long score) {
		Long best = scores.get(leaderboardId);
		if (best == null || score > best)
			scores.put(leaderboardId, score);
	}

	/** For runs: the best score on a leaderboard, or null. */
	public static synchronized Long score(String leaderboardId) {
		return scores.get(leaderboardId);
	}

	public static synchronized List<SnapshotMetadata> snapshotMetadata() {
		List<SnapshotMetadata> list = new ArrayList<SnapshotMetadata>();
		for (Snapshot snapshot : snapshots.values())
			list.add(snapshot.getMetadata());
		return list;
	}

	/**
	 * Opens a copy of the stored saved game, creating an empty one when asked. While another device's version is
	 * pending the answer is STATUS_SNAPSHOT_CONFLICT with that version, the server's, as the snapshot and this
	 * device's stored copy as the conflicting one.
	 */
	public static synchronized Snapshots.OpenSnapshotResult openSnapshot(String name, boolean create) {
		Snapshot stored = snapshots.get(name);
		if (stored == null && create) {
			stored = new Snapshot(name, stamp(), new byte[0]);
			snapshots.put(name, stored);
		}
		if (stored == null)
			return new Snapshots.OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
		Snapshot other = otherDevice.get(name);
		if (other == null)
			return new Snapshots.OpenSnapshotResult(GamesStatusCodes.STATUS_OK, copy(stored), null, null);
		return new Snapshots.OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, copy(other), copy(stored), conflictId(other));
	}

	public static synchronized void commitSnapshot(Snapshot snapshot) {
		String name = snapshot.getMetadata().getUniqueName();
		snapshots.put(name, new Snapshot(name, stamp(), bytes(snapshot)));
	}

	/** Settles the pending conflict that has this id with the chosen snapshot, then opens the saved game again. */
	public static synchronized Snapshots.OpenSnapshotResult resolveSnapshotConflict(String conflictId, Snapshot chosen) {
		String name = chosen.getMetadata().getUniqueName();
		Snapshot other = otherDevice.get(name);
		if (other != null && conflictId(other).equals(conflictId)) {
			otherDevice.remove(name);
			snapshots.put(name, new Snapshot(name, stamp(), bytes(chosen)));
		}
		return openSnapshot(name, false);
	}

	/**
	 * For runs: another device writes the saved game. Over an existing one this is a conflict the next open
	 * answers; otherwise it is simply stored.
	 */
	public static synchronized void writeFromOtherDevice(String name, byte[] data) {
		Snapshot written = new Snapshot(name, stamp(), data);
		if (snapshots.containsKey(name))
			otherDevice.put(name, written);
		else
			snapshots.put(name, written);
	}

	/** For runs: the stored contents of a saved game, or null. */
	public static synchronized byte[] snapshotData(String name) {
		Snapshot stored = snapshots.get(name);
		return stored != null ? bytes(stored) : null;
	}

	private static Snapshot copy(Snapshot snapshot) {
		return new Snapshot(snapshot.getMetadata().getUniqueName(), snapshot.getMetadata().getLastModifiedTimestamp(), bytes(snapshot));
	}

	private static byte[] bytes(Snapshot snapshot) {
		try {
			return snapshot.getSnapshotContents().readFully();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String conflictId(Snapshot other) {
		return other.getMetadata().getUniqueName() + "@" + other.getMetadata().getLastModifiedTimestamp();
	}

	/** Strictly increasing modification times, even within one millisecond. */
	private static long stamp() {
		lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		return lastStamp;
	}

	/** For runs: a person the server knows; visibleToPlayer puts them among those the player sees. */
	public static synchronized void addPerson(Person person, boolean visibleToPlayer) {
		people.put(person.getId(), person);
		if (visibleToPlayer)
			visible.add(person);
	}

	public static synchronized List<Person> visiblePeople() {
		return new ArrayList<Person>(visible);
	}

	/** The person with this id, the player included, or null. */
	public static synchronized Person person(String id) {
		Person p = player;
		return p != null && p.getId().equals(id) ? p : people.get(id);
	}

	/** A new, unique GCM registration id. */
	public static synchronized String newRegistrationId() {
		String id = "gcm-" + UUID.randomUUID();
		registrationIds.add(id);
		return id;
	}

	/** For runs: the GCM registration ids given out, oldest first. */
	public static synchronized List<String> registrationIds() {
		return new ArrayList<String>(registrationIds);
	}
}
