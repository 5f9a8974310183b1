package com.zf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.zf.utils.DebugLog;

import java.io.IOException;

/**
 * One music track on a MediaPlayer. All players share one volume.
 */
public class MusicPlayer implements MediaPlayer.OnCompletionListener {

	private static final String TAG = "MusicPlayer";
	private static float volume = 1.0f;

	private final MediaPlayer player = new MediaPlayer();
	private final String path;
	/** Plays still to come, this one included. */
	private int playsLeft = 1;

	/**
	 * Prepares the track at once; the descriptor is closed here.
	 */
	public MusicPlayer(String path, AssetFileDescriptor fd) throws IOException {
		this.path = path;
		try {
			player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			fd.close();
		}
		player.setOnCompletionListener(this);
		player.setVolume(volume, volume);
		player.prepare();
	}

	/**
	 * How many times the track plays in all; Integer.MAX_VALUE in effect loops for ever.
	 */
	public void setLoopCount(int count) {
		playsLeft = count;
	}

	/**
	 * MediaPlayer loops only for ever, so each end starts the track again until the count is used.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (--playsLeft > 0) {
			player.seekTo(0);
			player.start();
		} else {
			DebugLog.debug(TAG, "finished " + path);
		}
	}

	/**
	 * Starts the track while plays are left; one that has played out stays where it ended.
	 */
	public void play() {
		if (playsLeft > 0) {
			player.start();
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
		}
	}

	public void stop() {
		player.stop();
	}

	public void release() {
		player.release();
	}

	/**
	 * Sets the volume of every player from now on, and applies it to this one.
	 */
	public void setVolume(float volume) {
		MusicPlayer.volume = volume;
		player.setVolume(volume, volume);
	}

	public static float getVolume() {
		return volume;
	}
}
