/*
 * Stores the app's own settings as single keys in the default SharedPreferences of
 * ContextHolder.getInstance(), with one getter and one setter per key. Every call fetches the
 * preferences anew. Every setter writes with apply, so later reads see the new value at once while
 * the disk write finishes in the background.
 */
package com.soltatec.boxintervals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's own state, kept in the default SharedPreferences so it outlives a restart: the
 * session in use, the ad and paid-dialog counters and the paths of the user's own sounds.
 */
public class AppPreferences {

	/**
	 * Created eagerly; it has no fields of its own, so every caller reads and writes the same
	 * stored values.
	 */
	private static final AppPreferences INSTANCE = new AppPreferences();

	private AppPreferences() {
	}

	public static AppPreferences getInstance() {
		return INSTANCE;
	}

	/**
	 * Looked up on each call instead of kept in a field, so INSTANCE can be built before any
	 * Context exists.
	 */
	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ContextHolder.getInstance());
	}

	/**
	 * The _id of the session in use; a first start uses the first seeded session.
	 */
	public int getSession() {
		return prefs().getInt("current_session", 1);
	}

	public void setSession(int sessionId) {
		prefs().edit().putInt("current_session", sessionId).apply();
	}

	public int getPaidDialogCount() {
		// Like the two ad counters below, this is 0 until first written; a setter stores whatever
		// count it is given, with no bound.
		return prefs().getInt("paid_dialog_count", 0);
	}

	public void setPaidDialogCount(int count) {
		prefs().edit().putInt("paid_dialog_count", count).apply();
	}

	public int getAdShowOnStartCounter() {
		return prefs().getInt("ad_show_on_start_counter", 0);
	}

	public void setAdShowOnStartCounter(int count) {
		prefs().edit().putInt("ad_show_on_start_counter", count).apply();
	}

	public int getAdShowOnExitCounter() {
		return prefs().getInt("ad_show_on_exit_counter", 0);
	}

	public void setAdShowOnExitCounter(int count) {
		prefs().edit().putInt("ad_show_on_exit_counter", count).apply();
	}

	public String getRoundOwnSoundPath() {
		// null while no own round sound is chosen; SoundManager then loads nothing for that role,
		// and MyListPref writes null back when a built-in sound is picked.
		return prefs().getString("round_own_sound_path", null);
	}

	public void setRoundOwnSoundPath(String path) {
		prefs().edit().putString("round_own_sound_path", path).apply();
	}

	public String getBeforeRestEndOwnSoundPath() {
		return prefs().getString("before_rest_end_own_sound_path", null);
	}

	public void setBeforeRestEndOwnSoundPath(String path) {
		prefs().edit().putString("before_rest_end_own_sound_path", path).apply();
	}

	public String getAlertOwnSoundPath() {
		return prefs().getString("alert_own_sound_path", null);
	}

	public void setAlertOwnSoundPath(String path) {
		prefs().edit().putString("alert_own_sound_path", path).apply();
	}

	public String getBeforeRoundEndOwnSoundPath() {
		return prefs().getString("before_round_end_own_sound_path", null);
	}

	public void setBeforeRoundEndOwnSoundPath(String path) {
		prefs().edit().putString("before_round_end_own_sound_path", path).apply();
	}
}
