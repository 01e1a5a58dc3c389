/*
 * Keeps one process-wide SoundPool that holds every built-in sound and up to four user files, and
 * plays them by role. getInstance creates the manager on first use and returns the same one after
 * that. releaseDelayed posts a release to the main thread, and a later getInstance cancels it.
 * Once the release has run, the next getInstance builds a new manager. init reloads everything,
 * while loadOwnSounds swaps only the user files.
 */
package com.soltatec.boxintervals;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.soltatec.boxintervals.activities.SettingsActivity;

import java.util.Arrays;

/**
 * Plays the workout's sounds. Each role (round, warning, alert, rest end) plays the sound chosen in
 * its list preference: entry 0 of SettingsActivity.soundNames is the user's own file, the others
 * are the built-in sounds in res/raw, in the same order.
 */
public class SoundManager {

	private static final int[] BUILT_IN_SOUNDS = { R.raw.gong, R.raw.rest_end, R.raw.alert, R.raw.warning,
			R.raw.gong_twice, R.raw.mortal_combat, R.raw.mk_begin, R.raw.mk_over_he, R.raw.mk_fatality };

	private static SoundManager instance;
	private static final Handler handler = new Handler(Looper.getMainLooper());

	private final Context context;
	private final SharedPreferences prefs;
	private SoundPool soundPool;
	private final int[] builtInIds = new int[BUILT_IN_SOUNDS.length];
	// own sounds by role: round, warning, alert, rest end; 0 while unset
	private final int[] ownIds = new int[4];

	/**
	 * Runs on the main thread under the class lock, the same lock the static synchronized
	 * getInstance takes, so the two cannot interleave. instance is cleared only if no newer
	 * manager has replaced this one.
	 */
	private final Runnable releaser = new Runnable() {
		@Override
		public void run() {
			synchronized (SoundManager.class) {
				soundPool.release();
				if (instance == SoundManager.this) {
					instance = null;
				}
			}
		}
	};

	/**
	 * prefs must be assigned before init, because init reads the stream choice from it; the id
	 * arrays already exist, since field initialisers run before this body.
	 */
	private SoundManager(Context context) {
		this.context = context;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		init(context);
	}

	/**
	 * A release that releaseDelayed scheduled is called off when the sounds are wanted again.
	 */
	public static synchronized SoundManager getInstance(Context context) {
		if (instance == null) {
			instance = new SoundManager(context.getApplicationContext());
		} else {
			// The sounds are wanted again before the delay ran out, so the pending release is
			// dropped and the loaded sounds are kept.
			handler.removeCallbacks(instance.releaser);
		}
		return instance;
	}

	/**
	 * Loads every sound on the music or the alarm stream, as chb_media_stream says.
	 */
	@SuppressWarnings("deprecation")
	public void init(Context context) {
		if (soundPool != null) {
			soundPool.release();
		}
		// Uses the music stream when the box was never saved; TimeUtils.configureActivity reads
		// the same key, so the volume keys control the same stream.
		int stream = prefs.getBoolean("chb_media_stream", true) ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM;
		soundPool = new SoundPool(4, stream, 0);
		for (int i = 0; i < BUILT_IN_SOUNDS.length; i++) {
			builtInIds[i] = soundPool.load(context, BUILT_IN_SOUNDS[i], 1);
		}
		loadOwnSounds();
	}

	public void loadOwnSounds() {
		AppPreferences store = AppPreferences.getInstance();
		String[] paths = { store.getRoundOwnSoundPath(), store.getBeforeRoundEndOwnSoundPath(),
				store.getAlertOwnSoundPath(), store.getBeforeRestEndOwnSoundPath() };
		for (int i = 0; i < paths.length; i++) {
			// The old file is unloaded before the current path is loaded, so a second call after a
			// path changes does not leave both loaded.
			if (ownIds[i] != 0) {
				soundPool.unload(ownIds[i]);
			}
			// ownIds[i] stays 0 when no path is stored, and hasOwnSounds reads 0 as unset.
			ownIds[i] = paths[i] != null ? soundPool.load(paths[i], 1) : 0;
		}
	}

	public boolean hasOwnSounds() {
		for (int id : ownIds) {
			if (id != 0) {
				return true;
			}
		}
		return false;
	}

	public void playRound(int priority) {
		play(0, "Round", "Gong", priority);
	}

	public void playWarning(int priority) {
		play(1, "Warning", "Warning", priority);
	}

	public void playAlert(int priority) {
		play(2, "Alert", "Alert", priority);
	}

	public void playRestEndWarning(int priority) {
		play(3, "restEndWarning", "Rest End", priority);
	}

	private void play(int role, String key, String defaultSound, int priority) {
		// the own-sound entry is stored under its label, which may be in another language
		int index = Arrays.asList(SettingsActivity.soundNames).indexOf(prefs.getString(key, defaultSound));
		// Entry 0 maps to the own sound of the role. Entry k > 0 maps to BUILT_IN_SOUNDS[k - 1],
		// because the own entry shifts the list by one: a stored name at index 1 plays gong, and
		// index 2 plays rest_end.
		int soundId = index <= 0 ? ownIds[role] : builtInIds[index - 1];
		soundPool.play(soundId, 1, 1, priority, 0, 1);
	}

	/**
	 * Frees the sounds after the delay, unless getInstance wants them before that.
	 */
	public void releaseDelayed(long delayMillis) {
		handler.postDelayed(releaser, delayMillis);
	}
}
