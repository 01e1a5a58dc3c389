/*
 * Edits the timer session that AppPreferences marks as current, plus app-wide sound, colour,
 * sensor and promo options, on one preference screen. onResume loads the session row through the
 * content resolver into the time, round and checkbox preferences and fills sessionIdArgs, which
 * every change listener then uses to write edits back to the session table. Changes to the round
 * count, round time or rest time also add or delete rows in the per-round table for that session.
 * Picked audio files come back through onActivityResult, which previews them and stores their
 * paths in AppPreferences. An AppCompatDelegate supplies the support action bar, and most
 * lifecycle and content-view calls are forwarded to it.
 */
package com.soltatec.boxintervals.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.soltatec.boxintervals.AppPreferences;
import com.soltatec.boxintervals.ContextHolder;
import com.soltatec.boxintervals.FilePathResolver;
import com.soltatec.boxintervals.InterstitialHelper;
import com.soltatec.boxintervals.R;
import com.soltatec.boxintervals.SoundManager;
import com.soltatec.boxintervals.TimeUtils;
import com.soltatec.boxintervals.db.DataContract.RoundUri;
import com.soltatec.boxintervals.db.DataContract.SessionUri;
import com.soltatec.boxintervals.preferences.MyListPref;
import com.soltatec.boxintervals.preferences.PromotePref;
import com.soltatec.boxintervals.preferences.RoundPickerDialogPreference;
import com.soltatec.boxintervals.preferences.RoundTimePref;
import com.soltatec.boxintervals.preferences.SessionPref;
import com.soltatec.boxintervals.preferences.TimePickerDialogPreference;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

public class SettingsActivity extends PreferenceActivity {

    /**
     * The time preferences are held in fields so listeners and onResume can push values and
     * summaries into them; their values mirror columns of the current session row.
     */
    private TimePickerDialogPreference restTimePref, prepTimePref, roundWarningPref, innerRoundAlertPref;
    private RoundTimePref roundTimePref;
    private RoundPickerDialogPreference roundsPref;
    /**
     * Open from onResume until onPause, positioned on the current session row.
     */
    private Cursor sessionCursor;
    SessionPref sessionPref;
    CheckBoxPreference restEndCheckBox;
    MyListPref roundSoundPref;
    MyListPref restEndWarningPref;
    MyListPref alertSoundPref;
    MyListPref warningSoundPref;
    private AmbilWarnaPreference roundColorPref;
    private AmbilWarnaPreference restColorPref;
    private AmbilWarnaPreference warnColorPref;
    private PreferenceCategory colorCategory;
    /**
     * Request code used when the audio chooser is launched after storage permission is granted;
     * onActivityResult picks the target sound preference by it, so it must hold one of the case
     * values there before the chooser opens.
     */
    public int pickRequestCode = -1;
    /**
     * Created lazily by getCompatDelegate so it exists before the first lifecycle call needs it.
     */
    private AppCompatDelegate compatDelegate;

    /**
     * Shared by all four sound lists as both entries and entry values, so the stored value is the
     * label itself; entry 0 is the pick-your-own option and is replaced with the localized string
     * in onCreate.
     */
    public static String[] soundNames = {"Выбрать свой", "Gong", "Rest End", "Alert", "Warning", "Gong twice", "Mortal Combat!",
            "MK Begin", "MK Over he!", "MK Fatality"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate's view factory and onCreate must run before super.onCreate so the support
        // action bar and tinted widgets are set up for the inflated layout.
        getCompatDelegate().installViewFactory();
        getCompatDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref);
        // Routed through the delegate by the setContentView override below, which is what makes
        // getSupportActionBar non-null on the next line.
        setContentView(R.layout.activity_pref_screen_with_banner);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_white_arrow_back);

        TimeUtils.configureActivity(this);
        // Called for its side effect of creating the SoundManager singleton with the application
        // context before any sound preference needs it.
        SoundManager.getInstance(this.getApplicationContext());
        soundNames[0] = getResources().getString(R.string.choose_own_sound);
        sessionPref = (SessionPref) findPreference("session");
        sessionPref.setActivity(this);
        sessionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Opens the session list; when it returns, onResume reloads whichever session is
                // now current.
                startActivityForResult(new Intent(SettingsActivity.this, SessionListActivity.class), 3);
                return true;
            }
        });
        roundsPref = (RoundPickerDialogPreference) findPreference("rounds");
        roundsPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The listener runs before the new value is persisted, so every write here uses
                // newValue rather than the preference's stored value.
                roundsPref.setSummary(newValue.toString());
                ContentValues values = new ContentValues();
                values.put("number_rounds", Integer.valueOf(newValue.toString()));
                // sessionIdArgs was filled by onResume, so this updates only the current session
                // row.
                getContentResolver().update(SessionUri.getUri(), values, "_id = ?", sessionIdArgs);
                Cursor cr = getContentResolver().query(RoundUri.getUri(), null,
                        "session_id = ?", sessionIdArgs, "number_rounds ASC");
                Log.d("myTag", "Numbre of roundschange CustomRounds =" + cr.getCount() + "; newRounds=" + newValue.toString());
                // Custom rounds exist: add or remove rows to match the new count
                if (cr.moveToFirst()) {
                    Log.d("myTag", "Numbre of roundschange CustomRounds EXIST");
                    // The number of custom round rows is taken as the old round count.
                    int oldRounds = cr.getCount();
                    int newRounds = Integer.valueOf(newValue.toString());
                    // Example: 3 custom rows and a new count of 5 insert rows numbered 4 and 5,
                    // each copying the session's round and rest times; a new count of 2 deletes
                    // rows numbered above 2; an unchanged count touches nothing.
                    if (newRounds > oldRounds) {
                        Cursor sessionCr = getContentResolver().query(SessionUri.getUri(), null, "_id = ?", sessionIdArgs, null);
                        // Assumes the current session row exists; getInt on an unpositioned cursor
                        // would throw.
                        sessionCr.moveToFirst();
                        int columnIndex = sessionCr.getColumnIndexOrThrow("round_time");
                        int roundTime = sessionCr.getInt(columnIndex);
                        columnIndex = sessionCr.getColumnIndexOrThrow("rest_time");
                        int restTime = sessionCr.getInt(columnIndex);
                        // Starts at oldRounds + 1 so existing rows keep their numbers and
                        // per-round times.
                        for (int i = oldRounds + 1; i <= newRounds; i++) {
                            ContentValues cv = new ContentValues();
                            cv.put("session_id", sessionIdArgs[0]);
                            cv.put("round_time", roundTime);
                            cv.put("rest_time", restTime);
                            cv.put("number_rounds", i);
                            Log.d("myTag", "Сurrent additional round = " + i);
                            getContentResolver().insert(RoundUri.getUri(), cv);
                        }
                        sessionCr.close();
                    } else if (newRounds < oldRounds) {
                        // Rows are numbered from 1, so keeping numbers up to newRounds leaves
                        // exactly newRounds rows.
                        String[] deleteArgs = {sessionIdArgs[0], String.valueOf(newRounds)};
                        getContentResolver().delete(RoundUri.getUri(), "session_id = ?" +
                                        " and " + "number_rounds" + " > ?",
                                deleteArgs);
                    }
                }
                cr.close();
                return true;
            }
        });
        roundTimePref = (RoundTimePref) findPreference("timeRound");
        roundTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                roundTimePref.setSummary(newValue.toString());
                //Save to DB
                ContentValues values = new ContentValues();
                // Stored as whatever TimeUtils.parseTime yields for the picked text; onResume
                // formats it back with TimeUtils.formatTime.
                values.put("round_time", TimeUtils.parseTime(newValue.toString()));
                getContentResolver().update(SessionUri.getUri(), values, "_id = ?", sessionIdArgs);
                //Clear all previous custom rounds
                getContentResolver().delete(RoundUri.getUri(),
                        "session_id = ?", sessionIdArgs);
                // Refresh the rest time summary from the stored session
                Cursor cursor = getContentResolver().query(SessionUri.getUri(), null,
                        "_id = ?", sessionIdArgs, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndexOrThrow("rest_time");
                int restTime = cursor.getInt(columnIndex);
                // The rest summary may still show the custom-times label from onResume, so it is
                // reset from the stored rest time.
                restTimePref.setSummary(TimeUtils.formatTime(restTime));
                cursor.close();
                return true;
            }
        });
        roundTimePref.setClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this,
                        CustomizeRoundsActivity.class));
            }
        });
        restTimePref = (TimePickerDialogPreference) findPreference("timeRest");
        restTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Mirrors the round time listener: saves the rest time, drops custom rounds and
                // then resets the round time summary, which may still show the custom-times label.
                restTimePref.setSummary(newValue.toString());
                //Save to DB
                ContentValues values = new ContentValues();
                values.put("rest_time", TimeUtils.parseTime(newValue.toString()));
                getContentResolver().update(SessionUri.getUri(), values, "_id = ?", sessionIdArgs);
                //Clear all previous custom rounds
                getContentResolver().delete(RoundUri.getUri(),
                        "session_id = ?", sessionIdArgs);
                // Refresh the round time summary from the stored session
                Cursor cursor = getContentResolver().query(SessionUri.getUri(), null,
                        "_id = ?", sessionIdArgs, null);
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndexOrThrow("round_time");
                int roundTime = cursor.getInt(columnIndex);
                roundTimePref.setSummary(TimeUtils.formatTime(roundTime));
                cursor.close();
                return true;
            }
        });
        roundWarningPref = (TimePickerDialogPreference) findPreference("timeRoundWarning");
        roundWarningPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                roundWarningPref.setSummary(newValue.toString());
                ContentValues values = new ContentValues();
                // Unlike round and rest time, the warning time, alert period and preparation time
                // live only on the session row, so no round rows change.
                values.put("warning_time", TimeUtils.parseTime(newValue.toString()));
                getContentResolver().update(SessionUri.getUri(), values, "_id = ?", sessionIdArgs);
                return true;
            }
        });
        innerRoundAlertPref = (TimePickerDialogPreference) findPreference("timeInnerRoundAlert");
        innerRoundAlertPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                innerRoundAlertPref.setSummary(newValue.toString());
                ContentValues values = new ContentValues();
                values.put("alert_period", TimeUtils.parseTime(newValue.toString()));
                getContentResolver().update(SessionUri.getUri(), values, "_id = ?", sessionIdArgs);
                return true;
            }
        });
        prepTimePref = (TimePickerDialogPreference) findPreference("timePrep");
        prepTimePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prepTimePref.setSummary(newValue.toString());
                ContentValues values = new ContentValues();
                values.put("start_working_time", TimeUtils.parseTime(newValue.toString()));
                getContentResolver().update(SessionUri.getUri(), values, "_id = ?", sessionIdArgs);
                return true;
            }
        });
        restEndCheckBox = (CheckBoxPreference) findPreference("chb_restend");
        restEndCheckBox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ContentValues values = new ContentValues();
                Log.d("myTag", "CHECK BOX VAL = " + newValue.toString());
                // The column holds 1 for checked and 0 for unchecked; onResume treats any non-zero
                // value as checked.
                values.put("end_working_time", ((Boolean) newValue).equals(true) ? 1 : 0);
                getContentResolver().update(SessionUri.getUri(), values, "_id = ?", sessionIdArgs);
                return true;
            }
        });
        roundSoundPref = (MyListPref) findPreference("Round");
        roundSoundPref.setEntries(soundNames);
        roundSoundPref.setEntryValues(soundNames);
        // When an own sound path is stored the summary shows its last path segment, the file name,
        // otherwise the label of the selected built-in entry.
        String summary = AppPreferences.getInstance().getRoundOwnSoundPath() != null ?
                Uri.parse(AppPreferences.getInstance().getRoundOwnSoundPath()).getLastPathSegment() : roundSoundPref.getEntry().toString();
        roundSoundPref.setSummary(summary);
        // The modes given to the four sound lists (4, 0, 1, 2) match the case values in
        // onActivityResult that decide which sound an own file replaces.
        roundSoundPref.setMode(4);
        roundSoundPref.setActivity(this);

        restEndWarningPref = (MyListPref) findPreference("restEndWarning");
        restEndWarningPref.setEntries(soundNames);
        restEndWarningPref.setEntryValues(soundNames);
        summary = AppPreferences.getInstance().getBeforeRestEndOwnSoundPath() != null ?
                Uri.parse(AppPreferences.getInstance().getBeforeRestEndOwnSoundPath()).getLastPathSegment() : restEndWarningPref.getEntry().toString();
        restEndWarningPref.setSummary(summary);
        restEndWarningPref.setMode(0);
        restEndWarningPref.setActivity(this);

        alertSoundPref = (MyListPref) findPreference("Alert");
        alertSoundPref.setEntries(soundNames);
        alertSoundPref.setEntryValues(soundNames);
        Log.d("myTag", "lSoundAlert.getEntry() = " + alertSoundPref.getEntry());
        summary = AppPreferences.getInstance().getAlertOwnSoundPath() != null ?
                Uri.parse(AppPreferences.getInstance().getAlertOwnSoundPath()).getLastPathSegment() : alertSoundPref.getEntry().toString();
        alertSoundPref.setSummary(summary);
        alertSoundPref.setMode(1);
        alertSoundPref.setActivity(this);

        warningSoundPref = (MyListPref) findPreference("Warning");
        warningSoundPref.setEntries(soundNames);
        warningSoundPref.setEntryValues(soundNames);
        summary = AppPreferences.getInstance().getBeforeRoundEndOwnSoundPath() != null ?
                Uri.parse(AppPreferences.getInstance().getBeforeRoundEndOwnSoundPath()).getLastPathSegment() : warningSoundPref.getEntry().toString();
        warningSoundPref.setSummary(summary);
        warningSoundPref.setMode(2);
        warningSoundPref.setActivity(this);

        // Offer the proximity option only when the device has the sensor
        SensorManager mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no proximity sensor, in which case the
        // option is never added.
        if (mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null) {
            CheckBoxPreference cbPref = new CheckBoxPreference(this);
            cbPref.setTitle(R.string.titleProximitySensor);
            cbPref.setSummary(R.string.summaryProximitySensor);
            cbPref.setDefaultValue(false);
            // The key lets the preference framework persist the checkbox in default shared
            // preferences like the XML-declared ones.
            cbPref.setKey("chb_proximity_sensor");
            PreferenceCategory category = (PreferenceCategory) findPreference("categ2");
            category.addPreference(cbPref);
        }

        colorCategory = (PreferenceCategory) findPreference("categ5");
        CheckBoxPreference chbPref = (CheckBoxPreference) findPreference("chb_colors");
        // The colour pickers are held in fields because removing them from the category detaches
        // them from the screen; the fields keep them so they can be added back.
        roundColorPref = (AmbilWarnaPreference) findPreference("color_round");
        restColorPref = (AmbilWarnaPreference) findPreference("color_rest");
        warnColorPref = (AmbilWarnaPreference) findPreference("color_warn");

        // Applies the saved checkbox state on start so hidden colours stay hidden.
        setColorPrefsVisible(chbPref.isChecked());

        chbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Uses newValue because the checkbox has not yet stored the new state when the
                // listener runs.
                setColorPrefsVisible((boolean) newValue);
                return true;
            }
        });

        PreferenceScreen prefScreen = (PreferenceScreen) findPreference("prefScreen");
        PreferenceCategory promoCategory = (PreferenceCategory) findPreference("category_promo");
        // Promo entries come from a remote config JSON string whose keys are given by the
        // SerializedName annotations on PromoConfig.
        String json = ContextHolder.getInstance().getRemoteConfig().getString("custom_promo");
        PromoConfig config = null;
        try {
            // Gson returns null for a null or empty string, and a parse error leaves config null,
            // so both cases remove the promo category.
            config = new Gson().fromJson(json, PromoConfig.class);
        } catch (Exception e) {
            // malformed config is treated as no promo
        }
        // The category is shown only if the config is enabled and lists at least one product; each
        // product becomes one PromotePref.
        if (config != null && config.enabled && config.products != null && !config.products.isEmpty()) {
            for (PromoConfig.PromoProduct product :
                    config.products) {
                PromotePref promotePref = new PromotePref(this);
                promotePref.setTitle(product.title);
                promotePref.setSummary(product.description);
                promotePref.setImageUrl(product.imageUrl);
                promotePref.setLinkUrl(product.openLink);
                promoCategory.addPreference(promotePref);
            }
        } else {
            prefScreen.removePreference(promoCategory);
        }
        Preference mediaStreamPref = findPreference("chb_media_stream");
        mediaStreamPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Written directly because the framework persists the value only after the
                // listener returns, and SoundManager.init should already see the new setting.
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit().putBoolean("chb_media_stream", (Boolean) newValue).apply();
                SoundManager.getInstance(getApplicationContext()).init(getApplicationContext());
                return true;
            }
        });

        Appodeal.show(this, 64);
    }

    /**
     * Target of the Gson parse in onCreate; a missing enable key leaves enabled false and hides
     * the promo category.
     */
    class PromoConfig {
        @SerializedName("enable")
        public boolean enabled;
        @SerializedName("products")
        public List<PromoProduct> products;

        public class PromoProduct {
            @SerializedName("title")
            public String title;
            @SerializedName("image_url")
            public String imageUrl;
            @SerializedName("description")
            public String description;
            @SerializedName("open_link")
            public String openLink;
        }
    }

    private void showInterstitial() {
        InterstitialHelper.getInstance(this).show();
    }

    private void setColorPrefsVisible(boolean checked) {
        // Adding and removing the same three pickers toggles them as a group; the checkbox
        // listener calls this with each new state.
        if (checked) {
            colorCategory.addPreference(roundColorPref);
            colorCategory.addPreference(restColorPref);
            colorCategory.addPreference(warnColorPref);
        } else {
            colorCategory.removePreference(roundColorPref);
            colorCategory.removePreference(restColorPref);
            colorCategory.removePreference(warnColorPref);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and any non-OK result are ignored, so nothing is stored.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri uri = data.getData();
        // The content URI is resolved to a path because AppPreferences and the summaries work with
        // a path string.
        final String path = FilePathResolver.getPath(this, uri);

        // MediaPlayer.create returns null when the URI cannot be prepared for playback.
        final MediaPlayer player = MediaPlayer.create(this, uri);
        // A file that no player opens is a failed pick too.
        if (player == null) {
            return;
        }
        // The preview player releases itself once playback ends, so no field needs to track it.
        player.setOnCompletionListener(MediaPlayer::release);
        player.start();
        int duration = player.getDuration();
        // getDuration reports milliseconds, so clips over 15 seconds are rejected: a 20000 ms file
        // only shows the toast and nothing is stored, while a 12000 ms file is saved; -1 means the
        // duration is unknown and is not rejected.
        if (duration > 15000 && duration != -1) {
            Toast.makeText(this, R.string.file_big_duration, Toast.LENGTH_LONG).show();
        } else {
            // request codes are the modes given to the sound list preferences
            switch (requestCode) {
                case 0:
                    restEndWarningPref.setSummary(Uri.parse(path).getLastPathSegment());
                    AppPreferences.getInstance().setBeforeRestEndOwnSoundPath(path);
                    // Selects entry 0, the own-sound option, so the list and the stored path
                    // agree.
                    restEndWarningPref.setValueIndex(0);
                    break;
                case 1:
                    alertSoundPref.setSummary(Uri.parse(path).getLastPathSegment());
                    AppPreferences.getInstance().setAlertOwnSoundPath(path);
                    alertSoundPref.setValueIndex(0);
                    break;
                case 2:
                    warningSoundPref.setSummary(Uri.parse(path).getLastPathSegment());
                    Log.d("myTag", "REAL path=" + path);
                    AppPreferences.getInstance().setBeforeRoundEndOwnSoundPath(path);
                    warningSoundPref.setValueIndex(0);
                    break;
                case 4:
                    roundSoundPref.setSummary(Uri.parse(path).getLastPathSegment());
                    AppPreferences.getInstance().setRoundOwnSoundPath(path);
                    roundSoundPref.setValueIndex(0);
                    break;
                default:
                    break;
            }
            // Runs after any successful pick so SoundManager picks up the newly stored own-sound
            // paths.
            SoundManager.getInstance(getApplicationContext()).loadOwnSounds();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 653:
                // An empty result array means the request was interrupted; neither the chooser nor
                // the toast is shown.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Intent chooseFile;
                        Intent intent;
                        chooseFile = new Intent();
                        chooseFile.setType("audio/*");
                        chooseFile.setAction(Intent.ACTION_GET_CONTENT);
                        intent = Intent.createChooser(chooseFile, getString(R.string.choose_file));
                        // The chooser's result arrives in onActivityResult with pickRequestCode as
                        // its request code.
                        startActivityForResult(intent, pickRequestCode);
                    } else {
                        Toast.makeText(this, R.string.need_storage_permission, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Appodeal.onResume(this, 4);
        // Runs on every resume, including returns from the session list and file chooser.
        showInterstitial();

        ContextHolder.sendScreenName(
                this,
                "BoxingTimerFree " + SettingsActivity.class.getSimpleName()
        );

        // Rebuilt on each resume, so a session picked in SessionListActivity is the one every
        // listener edits afterwards.
        sessionIdArgs[0] = String.valueOf(AppPreferences.getInstance().getSession());
        sessionCursor = getContentResolver().query(SessionUri.getUri(), null,
                "_id = ?", sessionIdArgs, null);
        sessionCursor.moveToFirst();
        int columnIndex = sessionCursor.getColumnIndexOrThrow("session_name");
        String sessionName = sessionCursor.getString(columnIndex);
        sessionPref.setSummary(sessionName);

        columnIndex = sessionCursor.getColumnIndexOrThrow("number_rounds");
        // Values are pushed into the preferences with saveValue and then read back for the
        // summary, so the dialogs open at the session's stored values rather than stale ones.
        roundsPref.saveValue(String.valueOf(sessionCursor.getInt(columnIndex)));
        roundsPref.setSummary(roundsPref.loadValue());
        // Custom rounds override the session's round and rest times
        Cursor cursor = getContentResolver().query(RoundUri.getUri(), null,
                "session_id = ?", sessionIdArgs, "number_rounds ASC");
        // Any round row for the session means per-round times apply; both time summaries then show
        // a label instead of a single time, and the stored time values are not refreshed.
        if (cursor == null || !cursor.moveToFirst()) {
            columnIndex = sessionCursor.getColumnIndexOrThrow("rest_time");
            restTimePref.saveValue(TimeUtils.formatTime(sessionCursor.getInt(columnIndex)));
            restTimePref.setSummary(restTimePref.loadValue());

            columnIndex = sessionCursor.getColumnIndexOrThrow("round_time");
            roundTimePref.saveValue(TimeUtils.formatTime(sessionCursor.getInt(columnIndex)));
            roundTimePref.setSummary(roundTimePref.loadValue());
        } else {
            restTimePref.setSummary(R.string.custom_time_for_rounds);
            roundTimePref.setSummary(R.string.custom_time_for_rounds);
        }
        // Closed here because, unlike sessionCursor, this cursor is not needed after onResume.
        if (cursor != null) {
            cursor.close();
        }
        columnIndex = sessionCursor.getColumnIndexOrThrow("warning_time");
        roundWarningPref.saveValue(TimeUtils.formatTime(sessionCursor.getInt(columnIndex)));
        roundWarningPref.setSummary(roundWarningPref.loadValue());

        columnIndex = sessionCursor.getColumnIndexOrThrow("alert_period");
        innerRoundAlertPref.saveValue(TimeUtils.formatTime(sessionCursor.getInt(columnIndex)));
        innerRoundAlertPref.setSummary(innerRoundAlertPref.loadValue());

        columnIndex = sessionCursor.getColumnIndexOrThrow("start_working_time");
        prepTimePref.saveValue(TimeUtils.formatTime(sessionCursor.getInt(columnIndex)));
        prepTimePref.setSummary(prepTimePref.loadValue());

        columnIndex = sessionCursor.getColumnIndexOrThrow("end_working_time");
        // Any non-zero value counts as checked, matching the 1 or 0 written by the checkbox
        // listener.
        boolean newVal = sessionCursor.getInt(columnIndex) != 0;
        restEndCheckBox.setChecked(newVal);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closed each time the screen pauses; onResume reopens it, so the pair stays balanced.
        if(sessionCursor!=null)
        sessionCursor.close();
    }

    /**
     * Single-element selection argument for the _id and session_id queries; the array is created
     * once and only its element is replaced in onResume.
     */
    private String[] sessionIdArgs = new String[1];

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getCompatDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getCompatDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        // PreferenceActivity has no support action bar, so it comes from the delegate, which set
        // it up in setContentView.
        return getCompatDelegate().getSupportActionBar();
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getCompatDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        getCompatDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getCompatDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getCompatDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getCompatDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getCompatDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Keeps the support action bar title in step with the activity title.
        getCompatDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getCompatDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getCompatDelegate().onStop();
    }

    @Override
    public void invalidateOptionsMenu() {
        getCompatDelegate().invalidateOptionsMenu();
    }

    /**
     * AppCompatDelegate.create attaches AppCompat features to a non-AppCompat activity; the null
     * callback means no extra window callback is given.
     */
    private AppCompatDelegate getCompatDelegate() {
        if (compatDelegate == null) {
            compatDelegate = AppCompatDelegate.create(this, null);
        }
        return compatDelegate;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Built from the application context rather than through getMenuInflater, so this menu
        // does not use the delegate's inflater.
        MenuInflater menuInflater = new MenuInflater(getApplication());
        menuInflater.inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The offerwall item is consumed without any action.
            case R.id.action_show_offerwall:
                return true;
            default:
                // Every other item, including the home arrow enabled in onCreate, leaves the
                // screen as the back button would.
                onBackPressed();
                return super.onOptionsItemSelected(item);
        }
    }
}
