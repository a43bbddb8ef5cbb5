/*
 * Plays short sound effects from raw resources after checking the sound preference. Each call
 * creates its own MediaPlayer, which releases itself when playback ends.
 */
package com.ebay.redlaser.utils;

import android.content.Context;
import android.media.MediaPlayer;

import com.ebay.redlaser.settings.SettingsActivity;

public class PlaySound {

	/**
	 * Plays a raw sound resource once, unless the sound setting is off.
	 */
	public static void play(Context context, int rawResId) {
		// Only a stored value of 0 silences the sound.
		if (SettingsActivity.getPref(context, SettingsActivity.PREF_SOUND) == 0) {
			return;
		}
		MediaPlayer player = MediaPlayer.create(context, rawResId);
		// create returns null when the resource cannot be prepared, and nothing plays then.
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}
}
