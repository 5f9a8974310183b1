package com.zf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the video named by EXTRA_VIDEO_PATH (a file path or URL) full screen, then finishes back
 * to the game; without a path, or when playback fails, it finishes at once.
 */
public class ZVideoActivity extends Activity implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener {

	public static final String EXTRA_VIDEO_PATH = "videoPath";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZActivities.makeFullScreen(this);
		String path = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
		if (path == null) {
			finish();
			return;
		}
		VideoView video = new VideoView(this);
		setContentView(video);
		video.setOnCompletionListener(this);
		video.setOnErrorListener(this);
		video.setVideoPath(path);
		video.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		finish();
		return true;
	}
}
