package com.ebay.redlaser.product;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the intent's data URL full screen, with the media controls, and closes when
 * the video ends.
 */
public class VideoViewActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView videoView = new VideoView(this);
		setContentView(videoView);

		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		videoView.setVideoURI(getIntent().getData());
		videoView.start();
	}
}
