/*
 * Tests the sound player on Robolectric's SoundPool and MediaPlayer: effects reach SoundPool
 * through the stream manager's worker pool, and music plays on a MediaPlayer whose states the test
 * collects. Setup loads one effect and two music tracks from one asset, each 100 ms long. It
 * reaches the manager's private executor, slots and SoundPool by reflection, so tests can wait for
 * the workers, read the plays and set stream ids.
 */
package com.zf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.setField;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import com.zaldelix.thieves.ThievesActivity;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.*;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ZSoundPlayerTest {
	static final int EFFECT = 1, MUSIC = 2, MUSIC2 = 3;
	final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	ZSoundPlayer sound;
	Object streams;
	String states = "";

	@Before
	public void start() {
		ThievesActivity a = Robolectric.buildActivity(ThievesActivity.class).setup().get();
		ShadowMediaPlayer.setMediaInfoProvider(new MediaInfoProvider() {
			public MediaInfo get(DataSource source) {
				// A 100 ms track with no preparation delay.
				return new MediaInfo(100, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new CreateListener() {
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		sound = new ZSoundPlayer(a.getAssets());
		sound.load(EFFECT, 0, "a.ogg");
		sound.load(MUSIC, 1, "a.ogg");
		sound.load(MUSIC2, 1, "a.ogg");
		streams = getField(sound, "streamManager");
		// The workers play at once, and the host's record of plays is a plain list: make it safe for them.
		setField(shadowOf((SoundPool) getField(streams, "soundPool")), "playedSounds",
				Collections.synchronizedList(new ArrayList<Playback>()));
	}

	/** The plays SoundPool got, once the workers are done, as "volume loop". */
	List<String> plays() throws InterruptedException {
		ThreadPoolExecutor workers = getField(streams, "executor");
		// Waits at most 1000 × 5 ms = 5 s for every submitted task to finish; the list is cleared
		// afterwards, so each call reports only new plays.
		for (int i = 0; i < 1000 && workers.getCompletedTaskCount() < workers.getTaskCount(); i++)
			Thread.sleep(5);
		List<Playback> played = getField(shadowOf((SoundPool) getField(streams, "soundPool")), "playedSounds");
		List<String> result = new ArrayList<String>();
		for (Playback p : played)
			result.add(p.leftVolume + " " + p.loop);
		played.clear();
		return result;
	}

	/** Notes the state of the newest music player. */
	String music() {
		return states += " " + players.get(players.size() - 1).getState();
	}

	Object[] slots() {
		return getField(streams, "slots");
	}

	String slot(int i) {
		return getField(slots()[i], "streamId") + " " + getField(slots()[i], "looping");
	}

	/** The host's streams all have id 1: this gives the playing slots ids as a real SoundPool would. */
	void streamIds(int first, int step) {
		for (Object slot : slots()) {
			// Integer.MIN_VALUE marks an empty slot, which keeps it, yet first still advances:
			// slot i gets first + i·step, which is 86 for slot 14 with (100, -1).
			if ((Integer) getField(slot, "streamId") != Integer.MIN_VALUE)
				setField(slot, "streamId", first);
			first += step;
		}
	}

	@Test
	public void effectsAndMusicPlay() throws Exception {
		sound.play(EFFECT, 0, 0.5f);
		sound.play(MUSIC, 2, 1);
		assertEquals("[0.5 0]", plays().toString());
		assertEquals(" STARTED", music());
		sound.setVolume(MUSIC, 0.3f);
		assertEquals("0.3 0.3", players.get(0).getLeftVolume() + " " + sound.getMusicVolume());
		sound.setMusicVolume(1);
		sound.stopAllSounds();
		assertEquals(" STARTED END", music());
	}

	@Test
	public void oneMusicTrackWithItsLoopCountPausedForEitherReason() {
		sound.play(MUSIC, 2, 1);
		sound.play(MUSIC2, 0, 1);
		// Both plays used one MediaPlayer; on the 100 ms track it still reads STARTED after 100 ms
		// and PLAYBACK_COMPLETED after 200 ms.
		states = players.size() + "";
		music();
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			music();
		}
		sound.suspend();
		// A finished track stays finished through suspend and resume.
		sound.resume();
		music();
		sound.stopMusic();
		sound.play(MUSIC2, 0, 1);
		sound.suspend();
		// A call keeps the music PAUSED through resume, and below, a suspend keeps it PAUSED past
		// the call's end.
		sound.callStarted();
		sound.resume();
		music();
		sound.callFinished();
		music();
		sound.callStarted();
		sound.suspend();
		sound.callFinished();
		music();
		sound.stopMusic();
		// Music played while suspended is only PREPARED until resume.
		sound.play(MUSIC, 0, 1);
		music();
		sound.resume();
		music();
		assertEquals("1 STARTED STARTED PLAYBACK_COMPLETED PLAYBACK_COMPLETED PAUSED STARTED PAUSED PREPARED STARTED", states);
	}

	@Test
	public void effectsQueueUpTo18AndStopCountsAndSlotsFollowTheRules() throws Exception {
		sound.suspend();
		for (int i = 1; i <= 19; i++)
			sound.play(EFFECT, i % 2 == 0 ? -1 : 2, i / 100f);
		sound.play(EFFECT, 0, 0.5f);
		assertTrue(plays().isEmpty());
		sound.resume();
		List<String> expected = new ArrayList<String>();
		for (int i = 3; i <= 19; i++)
			expected.add(i / 100f + " -1");
		// Only 17 plays reach SoundPool, at volumes 0.03 to 0.19 and all with loop -1; the two
		// oldest plays and the loop-0 play at 0.5 do not. Sets are compared because the workers
		// finish in any order.
		assertEquals(new TreeSet<String>(expected), new TreeSet<String>(plays()));

		streamIds(100, -1);
		// Stopping 2 of the effect's streams empties slots 15 and 16 and leaves slot 14.
		sound.stop(EFFECT, 2);
		assertEquals("86 true, -2147483648 false, -2147483648 false", slot(14) + ", " + slot(15) + ", " + slot(16));
		sound.suspend();
		sound.play(EFFECT, -1, 0.6f);
		sound.play(EFFECT, -1, 0.7f);
		sound.play(EFFECT, -1, 0.8f);
		// With 15 streams playing and 3 plays queued, stopping 17 leaves only the newest queued
		// play.
		sound.stop(EFFECT, 17);
		sound.resume();
		assertEquals("[0.8 -1]", plays().toString());

		for (int i = 0; i < 17; i++)
			sound.play(EFFECT, 0, 0.1f);
		plays();
		streamIds(100, -1);
		// Ids now fall with the slot index, and this looping play lands in slot 17 with the host's
		// id 1.
		sound.play(EFFECT, -1, 0.9f);
		plays();
		assertEquals("1 true", slot(17));
		for (Object slot : slots())
			setField(slot, "looping", true);
		streamIds(50, 1);
		// With every slot looping and ids rising from 50, this play replaces slot 0, which holds
		// the lowest id.
		sound.play(EFFECT, 0, 0.9f);
		plays();
		assertEquals("1 false", slot(0));
	}
}
