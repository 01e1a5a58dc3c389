/*
 * Tests the settings screen, whose preferences read and write the fields of session 1, the first
 * session, as well as options kept in AppPreferences. The helpers open the activity, find a
 * preference by key, and tap its row through the preference list adapter. Another helper calls a
 * preference's change listener directly with the string its dialog would return, skipping the
 * dialog. Together the tests cover the time pickers, the per-round rows that replace a single
 * round or rest time, and picking an own sound file through a permission request and a duration
 * limit. They also cover options that depend on a sensor or another checkbox, the volume stream,
 * and a promo category built from a remote-config JSON value.
 */
package com.soltatec.boxintervals.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.soltatec.boxintervals.AppPreferences;
import com.soltatec.boxintervals.FreshApp;
import com.soltatec.boxintervals.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Collections;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends FreshApp {

	private SettingsActivity settings;

	private SettingsActivity open() {
		settings = Robolectric.setupActivity(SettingsActivity.class);
		return settings;
	}

	private Preference pref(String key) {
		return settings.findPreference(key);
	}

	/** Taps the preference's row in the settings list. */
	private void tap(String key) {
		// The root adapter lists categories and preferences in display order, so the index of the
		// matching item is the position performItemClick needs.
		ListAdapter rows = settings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == pref(key)) {
				settings.getListView().performItemClick(null, i, 0);
				return;
			}
		}
		// Fails when the key is not among the listed rows, instead of quietly tapping nothing.
		throw new AssertionError("no row " + key);
	}

	/** What a preference hands its listener when its dialog closes with this value. */
	private void change(String key, String value) {
		// Only the listener runs here, so any effect the test sees comes from the listener's own
		// code and not from the preference's default handling.
		pref(key).getOnPreferenceChangeListener().onPreferenceChange(pref(key), value);
	}

	private int column(String name) {
		Cursor session = session(1);
		// Reads without moving the cursor, so it relies on session(1) returning one already on its
		// row.
		return session.getInt(session.getColumnIndexOrThrow(name));
	}

	@Test
	public void timePickerStoresTheRoundTimeInTheSession() {
		open();
		assertEquals("03:00", pref("timeRound").getSummary());
		tap("timeRound");
		AlertDialog dialog = (AlertDialog) ((DialogPreference) pref("timeRound")).getDialog();
		((WheelView) dialog.findViewById(R.id.wvMin)).setCurrentItem(4);
		((WheelView) dialog.findViewById(R.id.wvSec)).setCurrentItem(30);
		dialog.findViewById(R.id.bOk).performClick();
		idle(100);

		// The wheels set to 4 minutes and 30 seconds give 4*60+30 = 270 in the column, shown back
		// as 04:30.
		assertEquals(270, column("round_time"));
		assertEquals("04:30", pref("timeRound").getSummary());
	}

	@Test
	public void eachSessionFieldIsWrittenFromItsPreference() {
		open();
		change("rounds", "6");
		change("timeRest", "00:45");
		change("timeRoundWarning", "00:20");
		change("timeInnerRoundAlert", "01:00");
		change("timePrep", "00:10");
		// The restend checkbox is the one option here changed by a tap, and what it leaves is read
		// back from end_working_time.
		tap("chb_restend");

		assertEquals(6, column("number_rounds"));
		assertEquals(45, column("rest_time"));
		assertEquals(20, column("warning_time"));
		// Every mm:ss string is stored in seconds, so 01:00 becomes 60 and 00:10 becomes 10.
		assertEquals(60, column("alert_period"));
		assertEquals(10, column("start_working_time"));
		assertEquals(0, column("end_working_time"));
		assertEquals("00:45", pref("timeRest").getSummary());
	}

	@Test
	public void roundsUpAddsPerRoundRowsAndDownDropsThem() {
		for (int i = 1; i <= 3; i++) {
			// Three per-round rows for session 1 make the round and rest summaries show the
			// custom-times text instead of a single time.
			addRound(1, i, 120, 30);
		}
		open();
		assertEquals(settings.getString(R.string.custom_time_for_rounds), pref("timeRound").getSummary());
		change("rounds", "5");
		Cursor rows = rounds(1);
		assertEquals(5, rows.getCount());
		rows.moveToLast();
		assertEquals(5, rows.getInt(rows.getColumnIndexOrThrow("number_rounds")));
		// Rounds 4 and 5 take the session's own round time, 180 from the seed, rather than the 120
		// of the rows already there.
		assertEquals(180, rows.getInt(rows.getColumnIndexOrThrow("round_time")));

		// Going down to 3 drops rows 4 and 5, which leaves the last row numbered 3 and the
		// session's count at 3.
		change("rounds", "3");
		rows = rounds(1);
		assertEquals(3, rows.getCount());
		rows.moveToLast();
		assertEquals(3, rows.getInt(rows.getColumnIndexOrThrow("number_rounds")));
		assertEquals(3, column("number_rounds"));
	}

	@Test
	public void aNewRoundTimeDropsThePerRoundRows() {
		addRound(1, 1, 120, 30);
		open();
		assertEquals(settings.getString(R.string.custom_time_for_rounds), pref("timeRest").getSummary());
		// A single new round time removes every per-round row, after which the rest summary falls
		// back to the session's 01:00.
		change("timeRound", "02:30");
		assertEquals(0, rounds(1).getCount());
		assertEquals(150, column("round_time"));
		assertEquals("01:00", pref("timeRest").getSummary());
	}

	@Test
	public void theRoundTimeButtonOpensThePerRoundTimes() {
		open();
		ListView rows = settings.getListView();
		rows.measure(0, 0);
		// The tall layout makes sure the row holding the custom-rounds button exists as a child,
		// and the loop clicks the button wherever it lands.
		rows.layout(0, 0, 480, 3000);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View button = rows.getChildAt(i).findViewById(R.id.bCustomRounds);
			if (button != null) {
				button.performClick();
			}
		}
		assertEquals(CustomizeRoundsActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	/** Chooses "choose your own" for the round sound and picks a file of this length; 0: one no player opens. */
	private void pickOwnRoundSound(String path, int millis) {
		// Entry 0 of soundNames is the choose-your-own item. Choosing it first asks for a
		// permission, which the test grants by hand, and then the activity starts a chooser for a
		// result.
		change("Round", SettingsActivity.soundNames[0]);
		// These are the request codes the activity uses for the permission and the chooser, and
		// the results must come back under the same codes.
		assertEquals(653, shadowOf(settings).getLastRequestedPermission().requestCode);
		settings.onRequestPermissionsResult(653, new String[0], new int[] { PackageManager.PERMISSION_GRANTED });
		ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(4, chooser.requestCode);
		Uri file = Uri.parse("file://" + path);
		if (millis > 0) {
			// Registered media info lets the shadow player report this duration. With millis 0 the
			// player has no data for the file at all.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(settings, file), new ShadowMediaPlayer.MediaInfo(millis, 0));
		}
		shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
	}

	@Test
	public void ownSoundsOverFifteenSecondsOrUnplayableAreRefused() {
		open();
		// 15001 ms is one over the 15000 ms the next test accepts, so the file is refused with a
		// toast and the built-in Gong stays.
		pickOwnRoundSound("/sdcard/long.mp3", 15001);
		assertEquals(settings.getString(R.string.file_big_duration), ShadowToast.getTextOfLatestToast());
		assertNull(AppPreferences.getInstance().getRoundOwnSoundPath());
		assertEquals("Gong", pref("Round").getSummary());
		pickOwnRoundSound("/sdcard/broken.mp3", 0);
		assertNull(AppPreferences.getInstance().getRoundOwnSoundPath());
		assertEquals("Gong", pref("Round").getSummary());
	}

	@Test
	public void ownSoundIsStoredAndShownUntilABuiltInSoundIsChosen() {
		open();
		pickOwnRoundSound("/sdcard/bell.mp3", 15000);
		assertEquals("/sdcard/bell.mp3", AppPreferences.getInstance().getRoundOwnSoundPath());
		assertEquals("bell.mp3", pref("Round").getSummary());
		// Reopening checks that the file name is rebuilt from the stored path, not merely left on
		// the old preference object.
		assertEquals("bell.mp3", open().findPreference("Round").getSummary());

		// Choosing a built-in name clears the stored path of the own sound.
		change("Round", "Gong twice");
		assertNull(AppPreferences.getInstance().getRoundOwnSoundPath());
		assertEquals("Gong twice", pref("Round").getSummary());
	}

	@Test
	public void proximityOptionOnlyWhereTheSensorIs() {
		open();
		// With no proximity sensor registered the option is absent, and once one is added, a fresh
		// open keeps it under categ2.
		assertNull(pref("chb_proximity_sensor"));
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		open();
		assertNotNull(((PreferenceCategory) pref("categ2")).findPreference("chb_proximity_sensor"));
	}

	@Test
	public void colourPickersGoWhenOwnColoursAreOff() {
		open();
		assertNotNull(pref("color_round"));
		tap("chb_colors");
		// The option starts checked, so one tap turns it off and removes the colour pickers from
		// the screen at once.
		assertFalse(((CheckBoxPreference) pref("chb_colors")).isChecked());
		assertNull(pref("color_round"));
		assertNull(pref("color_warn"));
	}

	@Test
	public void theSoundStreamSettingDrivesTheVolumeKeys() {
		// By default the volume keys drive the music stream. After one tap on the stream option, a
		// reopened screen uses the alarm stream.
		assertEquals(AudioManager.STREAM_MUSIC, open().getVolumeControlStream());
		tap("chb_media_stream");
		assertEquals(AudioManager.STREAM_ALARM, open().getVolumeControlStream());
	}

	@Test
	public void promoCategoryGoesWithoutProducts() {
		// Empty JSON, JSON cut short, and JSON with enable false must each leave the promo
		// category out. The JSON string is used as the assertion message so that a failure names
		// its case.
		for (String json : new String[] { "", "{\"enable\":true,", "{\"enable\":false,\"products\":[{\"title\":\"A\"}]}" }) {
			FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("custom_promo", json));
			assertNull(json, open().findPreference("category_promo"));
		}
	}

	@Test
	public void promoCategoryListsTheProductsAndATapOpensTheLink() throws InterruptedException {
		// The product image is a file URI to a drawable in the source tree, so the icon can load
		// without a network.
		FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("custom_promo",
				"{\"enable\":true,\"products\":[{\"title\":\"Jump rope\",\"description\":\"Skip\","
						+ "\"image_url\":\"" + new File("src/main/res/drawable/ic_notif.png").toURI()
						+ "\",\"open_link\":\"http://example.com/rope\"}]}"));
		open();
		PreferenceCategory promo = (PreferenceCategory) pref("category_promo");
		assertEquals(1, promo.getPreferenceCount());
		Preference product = promo.getPreference(0);
		assertEquals("Jump rope", product.getTitle());
		assertEquals("Skip", product.getSummary());
		// The icon loads asynchronously, so the test polls until it is set.
		until(() -> product.getIcon() != null);

		// tap finds rows by key, so the product is given one here.
		product.setKey("product");
		tap("product");
		// A tap must start an activity whose data is the product's open_link.
		assertEquals("http://example.com/rope", shadowOf(settings).getNextStartedActivity().getDataString());
	}
}
