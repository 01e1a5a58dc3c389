/*
 * Converts between seconds and the "mm:ss" text used in preferences and on screen, and sets a
 * screen's volume stream.
 */
package com.soltatec.boxintervals;

import android.app.Activity;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.Locale;

public class TimeUtils {

	/**
	 * Seconds as "mm:ss", like the timer's own display: 185 gives "03:05".
	 */
	public static String formatTime(int seconds) {
		// Minutes are not wrapped into hours: 3600 gives "60:00".
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * Reads formatTime's "mm:ss" back into seconds.
	 */
	public static int parseTime(String time) {
		String[] parts = time.split(":");
		// Expects a colon between two numbers: "02:30" gives 2 * 60 + 30 = 150, and text without a
		// colon throws.
		return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
	}

	/**
	 * The volume keys of a screen control the stream the app's sounds play on, as on the main
	 * screen.
	 */
	public static void configureActivity(Activity activity) {
		boolean mediaStream = PreferenceManager.getDefaultSharedPreferences(activity)
				.getBoolean("chb_media_stream", true);
		activity.setVolumeControlStream(mediaStream ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM);
	}
}
