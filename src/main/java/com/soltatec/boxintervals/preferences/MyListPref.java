/*
 * Routes a sound list's changes. Picking entry 0 hands the choice to SettingsActivity, through its
 * pickRequestCode field and a permission request. Any other entry is stored normally, after the
 * matching own-sound path in AppPreferences is cleared. setMode and setActivity must both be
 * called before the user changes the list.
 */
package com.soltatec.boxintervals.preferences;

import android.Manifest;
import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;

import com.soltatec.boxintervals.AppPreferences;
import com.soltatec.boxintervals.SoundManager;
import com.soltatec.boxintervals.activities.SettingsActivity;

/**
 * A sound list. Entry 0 ("choose your own") stores nothing itself: it asks for the storage
 * permission (request code 653), and SettingsActivity opens the chooser with the mode as request
 * code. Choosing a built-in sound drops the own file of this mode.
 */
public class MyListPref extends ListPreference implements Preference.OnPreferenceChangeListener {

	private int mode;
	private SettingsActivity activity;

	public MyListPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnPreferenceChangeListener(this);
	}

	/**
	 * The mode is the request code the picked file comes back with (see
	 * SettingsActivity.onActivityResult).
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setActivity(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (findIndexOfValue(newValue.toString()) == 0) {
			activity.pickRequestCode = mode;
			ActivityCompat.requestPermissions(activity,
					new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 653);
			// Returning false leaves the stored value and the summary unchanged.
			return false;
		}
		AppPreferences store = AppPreferences.getInstance();
		// The mode decides which own path is cleared: mode 1, for example, clears the alert path.
		switch (mode) {
			case 0:
				store.setBeforeRestEndOwnSoundPath(null);
				break;
			case 1:
				store.setAlertOwnSoundPath(null);
				break;
			case 2:
				store.setBeforeRoundEndOwnSoundPath(null);
				break;
			case 4:
				store.setRoundOwnSoundPath(null);
				break;
		}
		setSummary(newValue.toString());
		// Reloading the own sounds unloads the file whose path was just cleared; getInstance also
		// cancels any release that is pending.
		SoundManager.getInstance(getContext().getApplicationContext()).loadOwnSounds();
		return true;
	}
}
