/*
 * Runs the interval timer's main screen. It shows the chosen session's work, rest, main countdown
 * and round values, and it sends start, pause, resume and reset to TimerService. Session data
 * comes from the content provider through loadSession. Live values arrive from the service as
 * EventBus events, and after each bind through refreshTimerViews. The service is started in
 * startTimer and bound in onStart and startTimer; the binding only connects once the service runs,
 * and timerService stays null until then. Shakes and the proximity sensor act like a press of the
 * fight button, and an optional control panel collapses after three seconds without touches.
 */
package com.soltatec.boxintervals.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.soltatec.boxintervals.AppPreferences;
import com.soltatec.boxintervals.AppodealSetup;
import com.soltatec.boxintervals.ContextHolder;
import com.soltatec.boxintervals.InterstitialHelper;
import com.soltatec.boxintervals.R;
import com.soltatec.boxintervals.SoundManager;
import com.soltatec.boxintervals.TimeUtils;
import com.soltatec.boxintervals.TimerService;
import com.soltatec.boxintervals.adapters.RoundsCursorAdapter;
import com.soltatec.boxintervals.adapters.TextSpinnerAdapter;
import com.soltatec.boxintervals.db.DataContract;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends FragmentActivity implements SensorEventListener {

    /**
     * Set in onServiceConnected and cleared by stopTimer and onServiceDisconnected. While it is
     * null, the timer calls do nothing and currentRound falls back to round 1.
     */
    private TimerService timerService;
    private boolean serviceBound = false;
    TextView workTimeText;
    TextView restTimeText;
    TextView mainTimeText;
    Spinner sessionSpinner;
    TextView roundText;
    TextView helpSensorText;
    /**
     * Formats the main countdown as mm:ss. onCreate sets it to UTC so a millisecond count shows as
     * a duration with no zone offset: 125000 becomes 02:05.
     */
    SimpleDateFormat timeFormat;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor proximitySensor;
    private SharedPreferences prefs;
    Button fightButton;
    private ServiceConnection serviceConnection;
    /**
     * Maps each session name in the spinner to its row id. It is rebuilt on each onResume, and
     * when two sessions share a name, the one read last wins.
     */
    private HashMap<String, Integer> sessionIdsByName;
    Vibrator vibrator;
    private AppPreferences store;
    /**
     * Rebuilt by each loadSession. stopTimer reads its round count to reset the round text.
     */
    private TimerService.WorkoutSettings roundSettings;
    /**
     * Found only when the layout has the panel. The panel and its countdown are used only after a
     * null check on this field.
     */
    private FrameLayout hiddenPanel;
    private CountDownTimer hiddenPanelTimer;
    private ImageView customRoundsIcon;
    private TextView fullScreenRoundText;
    /**
     * Kept so onDestroy can dismiss a popup that is still showing.
     */
    private PopupWindow roundsPopup;

    Button setButton;
    Button resetButton;
    Button exitButton;
    CheckBox screenOnCheckBox;

    /**
     * Background modes for the screen. applyBackground maps WORK, REST and WARN to a user or
     * default color, and BLACK always to black.
     */
    public enum BackgroundState {
        WORK,
        REST,
        WARN,
        BLACK
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        Log.d("myTag", "MainActivity onCreate()");

        // Loads the app's own sounds at startup. onRequestPermissionsResult loads them again once
        // storage access is granted.
        SoundManager.getInstance(getApplicationContext()).loadOwnSounds();

        initFirebase();

        AppodealSetup.init(this);
        Appodeal.show(this, 64);

        sessionSpinner = (Spinner) findViewById(R.id.tvTitleSession);
        workTimeText = (TextView) findViewById(R.id.tvWorkTime);
        restTimeText = (TextView) findViewById(R.id.tvRestTime);
        mainTimeText = (TextView) findViewById(R.id.tvMainTime);
        roundText = (TextView) findViewById(R.id.tvCurRound);

        fightButton = (Button) findViewById(R.id.btnFight);
        setButton = (Button) findViewById(R.id.btnSet);
        resetButton = (Button) findViewById(R.id.btnRes);
        exitButton = (Button) findViewById(R.id.btnExit);
        screenOnCheckBox = (CheckBox) findViewById(R.id.chbScreenOn);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Typeface font;
        // Russian locales get a different button font and a larger fight button label.
        if ( "ru".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
            font = Typeface.createFromAsset(getAssets(), "DS_Eraser2.ttf"); // ru

            // Converts the label size from pixels to sp by dividing by scaledDensity. For example,
            // 48 px at scaledDensity 2 gives 24 sp, which is set back as 28 sp.
            float size = fightButton.getTextSize()/this.getResources().getDisplayMetrics().scaledDensity;
            fightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, size + 4);

        } else {
            font = Typeface.createFromAsset(getAssets(), "7fonts.ru_Rockit.ttf"); 
        }

        fightButton.setTypeface(font);
        setButton.setTypeface(font);
        resetButton.setTypeface(font);
        exitButton.setTypeface(font);

        Typeface timeFont = Typeface.createFromAsset(getAssets(), "Helvetica_Bold.ttf");  
        workTimeText.setTypeface(timeFont);
        restTimeText.setTypeface(timeFont);

        helpSensorText = (TextView) findViewById(R.id.helpSensor);
        helpSensorText.setVisibility(View.GONE);

        // Keep-screen-on is tied to the main time view, so the screen stays awake while it is
        // shown. The preference defaults to true and is reapplied in onActivityResult.
        mainTimeText.setKeepScreenOn(prefs.getBoolean("chb_keep_screen_on", true));

        timeFormat = new SimpleDateFormat("mm:ss", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        store = AppPreferences.getInstance();

        // Either sensor can be null on a device without it. Both are registered in onResume and
        // unregistered in onPause.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // The screen starts black; timer colors arrive later through events or refreshTimerViews.
        applyBackground(BackgroundState.BLACK);

        // Counter for the upgrade dialog. Starting from 0, it rises by one on each onCreate; when
        // it reads 2, the dialog is shown and the counter returns to 0, so the dialog appears on
        // every third creation. A value of -1, stored by the dialog's yes and cancel buttons,
        // stops both the counting and the dialog.
        int paidDialogCounter = AppPreferences.getInstance().getPaidDialogCount();

        if (paidDialogCounter == 2) {
            PaidDialogFragment
                    .newInstance()
                    .show(getSupportFragmentManager(), "");
            AppPreferences.getInstance().setPaidDialogCount(0);
        } else if (paidDialogCounter != -1) {
            AppPreferences.getInstance().setPaidDialogCount(paidDialogCounter + 1);
        }

        hiddenPanel = (FrameLayout) findViewById(R.id.flHiddingPanel);

        if(hiddenPanel != null) {

            fullScreenRoundText = (TextView) findViewById(R.id.tvCurRoundFullScreen);

            // A three-second countdown with no per-tick work. onFinish hides the control panel,
            // shows the full-screen round text and lays the main time out between the time panel
            // and that text. dispatchTouchEvent restarts it on every touch.
            hiddenPanelTimer = new CountDownTimer(3000, 1000) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    hiddenPanel.setVisibility(View.GONE);
                    fullScreenRoundText.setVisibility(View.VISIBLE);

                    // FILL_PARENT together with the ABOVE and BELOW rules makes the main time fill
                    // the space between the top time panel and the round text.
                    RelativeLayout.LayoutParams mainTimeParams =
                            new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                    ViewGroup.LayoutParams.FILL_PARENT);
                    mainTimeParams.addRule(RelativeLayout.ABOVE, R.id.tvCurRoundFullScreen);
                    mainTimeParams.addRule(RelativeLayout.BELOW, R.id.llTimePanel);
                    mainTimeText.setLayoutParams(mainTimeParams);
                }
            };
        }

        customRoundsIcon = (ImageView) findViewById(R.id.ivCustomRoundsUsing);

        // Tapping the icon opens a popup that lists the per-round rows of the current session.
        customRoundsIcon.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View view) {
                showRoundsMenu();
            }
        });

        // One object takes both touches and selections so it can tell a user's pick from a
        // selection made by code.
        SessionSpinnerListener sessionSpinnerListener = new SessionSpinnerListener();
        sessionSpinner.setOnTouchListener(sessionSpinnerListener);
        sessionSpinner.setOnItemSelectedListener(sessionSpinnerListener);

        // On connect, the service's current state is copied to the views, which covers returning
        // to the screen while a workout runs.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                Log.d("myTag", "MainActivity onServiceConnected");

                timerService = ((TimerService.TimerBinder)service).getService();
                serviceBound = true;
                refreshTimerViews();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                Log.d("myTag", "MainActivity onServiceDisconnected");

                serviceBound = false;
                timerService = null;
            }
        };
    }

    /**
     * Reads interstitial_on_settings_open from remote config. When it is positive and the
     * settings-open counter kept by onClickBtnSet has reached it, an interstitial is preloaded.
     * For example, with the value 3, every onResume preloads once settings have been opened three
     * times, because the counter isn't reset here.
     */
    private void maybeShowSettingsInterstitial() {
        long interstFrequency = ContextHolder.getInstance().getRemoteConfig().getLong("interstitial_on_settings_open");
        Log.d("myTag", "Firebase interstFrequency = " + interstFrequency);

        if (interstFrequency > 0) {
            int count = AppPreferences.getInstance().getAdShowOnStartCounter();
            Log.d("myTag", "MainActivity count INTERSITIAL START = " + count);

            if (count >= interstFrequency) {
                InterstitialHelper.getInstance(this).preload();
            }
        }
    }

    /**
     * Needs a bound timerService and is called only from onServiceConnected. It copies rounds,
     * times, the fight label, the current tick and the background color from the service.
     */
    private void refreshTimerViews() {
        roundText.setText(MessageFormat.format("{0}{1}/{2}",
                getString(R.string.round), timerService.getCurrentRound(), timerService.getTotalRounds()));
        workTimeText.setText(String.format("%s%s", getString(R.string.work), TimeUtils.formatTime(timerService.getRoundTime())));
        restTimeText.setText(String.format("%s%s", getString(R.string.rest), TimeUtils.formatTime(timerService.getRestTime())));

        // A paused service gets the resume label; any other state gets the pause label.
        if (timerService.isPaused()) {
            fightButton.setText(getString(R.string.btn_fight_resume));
        } else {
            fightButton.setText(getString(R.string.btn_fight_pause));
        }

        int tickMillis = timerService.getTickMillis();
        mainTimeText.setText(timeFormat.format(new Date(tickMillis)));

        applyBackground(timerService.getCurrentColor());
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        // This is for handling binding using BIND_ABOVE_CLIENT flag.
        Intent intent = new Intent(this, TimerService.class);

        // Without BIND_AUTO_CREATE, this bind never creates the service. The connection comes up
        // only once the service is started, either already running or later through startService
        // in startTimer.
        bindService(intent, serviceConnection, Context.BIND_ABOVE_CLIENT);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirrors onStart. Events sent while the activity is stopped are missed, and the bind in
        // the next onStart restores the state through refreshTimerViews.
        EventBus.getDefault().unregister(this);

        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
    }

    // it defines which thread will be used
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetMainTimeEvent(TimerService.TickEvent tickEvent) {
        // The tick carries the remaining time in milliseconds, shown as mm:ss.
        mainTimeText.setText(timeFormat.format(new Date(tickEvent.millis)));
    }

    // it defines which thread will be used
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetWorkTimeEvent(TimerService.RoundTimeEvent roundTimeEvent) {
        workTimeText.setText(String.format("%s%s", getString(R.string.work), TimeUtils.formatTime(roundTimeEvent.roundTime)));
    }

    // it defines which thread will be used
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetRestTimeEvent(TimerService.RestTimeEvent restTimeEvent) {
        restTimeText.setText(String.format("%s%s", getString(R.string.rest), TimeUtils.formatTime(restTimeEvent.restTime)));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetCurrentRoundEvent(TimerService.RoundChangedEvent roundChangedEvent) {
        // The same text goes to both the normal and the full-screen round view, so either layout
        // stays current.
        roundText.setText(String.format(Locale.getDefault(), "%s%s/%d",
                getString(R.string.round),
                String.valueOf(roundChangedEvent.roundNumber),
                roundChangedEvent.totalRounds));

        if(fullScreenRoundText != null) {
            fullScreenRoundText.setText(String.format(Locale.getDefault(), "%s%s/%d",
                    getString(R.string.round),
                    String.valueOf(roundChangedEvent.roundNumber),
                    roundChangedEvent.totalRounds));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSetBackgroundEvent(TimerService.ColorChangedEvent colorChangedEvent) {
        applyBackground(colorChangedEvent.color);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFinishTimerEvent(TimerService.WorkoutFinishedEvent event) {
        // At workout end, the screen shows black, round 1 of the total and the start label. The
        // session is then reloaded so the work and rest texts show round 1's values.
        applyBackground(BackgroundState.BLACK);
        roundText.setText(String.format(Locale.getDefault(), "%s1/%d", getString(R.string.round), event.totalRounds));

        if(fullScreenRoundText != null) {
            fullScreenRoundText.setText(String.format(Locale.getDefault(), "%s1/%d",
                    getString(R.string.round), event.totalRounds));
        }

        fightButton.setText(getString(R.string.btn_fight));

        // Requesting the current orientation and then SENSOR lets the screen rotate freely again
        // after startTimer locked it.
        setRequestedOrientation(getScreenOrientation());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        loadSession(AppPreferences.getInstance().getSession());
    }

    /**
     * Also called by the shake and proximity gestures. A running service in state RESUME pauses,
     * PAUSE resumes and STOP starts. With no bound service, the timer is started.
     */
    public void onClickBtnFight(View view) {
        if(timerService != null && serviceBound) {
            TimerService.TimerState timerState = timerService.getState();

            switch (timerState) {
                case STOP:
                    startTimer();
                    break;
                case RESUME:
                    pauseTimer();
                    fightButton.setText(getString(R.string.btn_fight_resume));
                    break;
                case PAUSE:
                    resumeTimer();
                    fightButton.setText(getString(R.string.btn_fight_pause));
                    break;
            }
        } else {
            startTimer();
        }

        // On API 16 and later, storage permission is checked after every press when own sounds
        // exist. Request code 654 is matched in onRequestPermissionsResult, which loads the sounds
        // on grant.
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN) {
            SoundManager soundManager = SoundManager.getInstance(this);
            if(soundManager.hasOwnSounds()) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.need_storage_permission, Toast.LENGTH_LONG).show();
                    ActivityCompat.requestPermissions(this,
                            new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 654);
                }
            }
        }
    }

    /**
     * Locks the screen to its current orientation and starts the service so it keeps running
     * beyond the binding. It then binds so onServiceConnected delivers the service, and the label
     * switches to pause at once.
     */
    private void startTimer() {
        setRequestedOrientation(getScreenOrientation());
        startService(new Intent(this, TimerService.class));

        Intent intent = new Intent(this, TimerService.class);

        bindService(intent, serviceConnection, Context.BIND_ABOVE_CLIENT);

        fightButton.setText(getString(R.string.btn_fight_pause));
    }

    public void onClickBtnSet(View view) {
        Log.d("myTag", "onClickBtnSet");

        // Settings open only when no service is bound or the timer is stopped. Each opening counts
        // toward the threshold used by maybeShowSettingsInterstitial.
        if(timerService != null && serviceBound && timerService.getState() != TimerService.TimerState.STOP) {
            Toast.makeText(this, R.string.stop_timer_first, Toast.LENGTH_LONG).show();
        } else {
            AppPreferences store = AppPreferences.getInstance();
            store.setAdShowOnStartCounter(store.getAdShowOnStartCounter() + 1);

            // The result comes back to onActivityResult, which reloads the session whatever the
            // codes are.
            startActivityForResult(new Intent(this, SettingsActivity.class), 1);
        }
    }

    public void onClickBtnRes(View view) {
        stopTimer();
    }

    public void onClickBtnExit(View view) {
        Log.d("myTag", "onClickBtnExit");

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sensors are heard only between onResume and onPause, so shakes in the background do
        // nothing. The panel countdown is cancelled so it can't change the views while paused.
        sensorManager.unregisterListener(this);

        if(hiddenPanel != null) {
            hiddenPanelTimer.cancel();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Appodeal.onResume(this, 4);
        maybeShowSettingsInterstitial();

        ContextHolder.sendScreenName(this, "BoxingTimerFree " + MainActivity.class.getSimpleName());

        // chb_hidden_panel defaults to true. Starting the countdown here collapses the panel three
        // seconds after the screen appears.
        boolean isFullScreenMode = prefs.getBoolean("chb_hidden_panel", true);
        if(hiddenPanel != null && isFullScreenMode) {
            hiddenPanelTimer.start();
        }

        // The hardware volume keys adjust the music stream by default, or the alarm stream when
        // chb_media_stream is off.
        setVolumeControlStream(prefs.getBoolean("chb_media_stream", true) ?
                AudioManager.STREAM_MUSIC : AudioManager.STREAM_ALARM);
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        int currentSessionId = AppPreferences.getInstance().getSession();
        List<String> sessions = new ArrayList<>();

        // Lists every session in provider order. indexToSelect stays 0 when the saved id isn't
        // found, so the first entry is chosen.
        Cursor sessionCursor = getContentResolver().query(DataContract.SessionUri.getUri(), null, null, null, null);
        if (sessionCursor != null) {
            int index;
            int indexToSelect = 0;
            sessionIdsByName = new HashMap<>();

            for(index = 0; sessionCursor.moveToNext(); index++ ) {
                int id = sessionCursor.getInt(sessionCursor.getColumnIndexOrThrow("_id"));
                String name = sessionCursor.getString(sessionCursor.getColumnIndexOrThrow("session_name"));
                sessions.add(name);

                sessionIdsByName.put(name, id);

                if(currentSessionId == id) {
                    indexToSelect = index;
                }
            }
            sessionCursor.close();

            TextSpinnerAdapter<String> adapter = new TextSpinnerAdapter<>(
                    this, android.R.layout.simple_spinner_item, sessions);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // A touch that picked nothing must not make this adapter's selection count as the user's.
            ((SessionSpinnerListener) sessionSpinner.getOnItemSelectedListener()).userSelected = false;
            sessionSpinner.setAdapter(adapter);
            sessionSpinner.setSelection(indexToSelect);
        }

        // Runs even when the query returned null, so the round text is still set.
        loadSession(currentSessionId);
    }

    @SuppressLint("DefaultLocale")
    private void loadSession(int id) {
        // Fresh settings each time. If the session row is missing, WorkoutSettings' defaults stay
        // and only the round text is written.
        roundSettings = new TimerService.WorkoutSettings();

        String[] sessionArg = new String[1];
        sessionArg[0] = String.valueOf(id);

        Cursor cursor = getContentResolver().query(DataContract.SessionUri.getUri(),
                null, "_id = ?", sessionArg, null);
        if (cursor != null && cursor.moveToFirst()) {
            String workTime;
            String restTime;

            Cursor roundCursor = getContentResolver().query(DataContract.RoundUri.getUri(),
                    null, "session_id = ?", sessionArg, "number_rounds ASC");

            // When the session has per-round rows, the row for the current round supplies the
            // times, and the row count is the number of rounds. For example, three rows at round 2
            // read position 1 and give 3 rounds. With no rows, or a round past the last row, the
            // session's own round_time, rest_time and number_rounds are used.
            if(roundCursor != null && roundCursor.moveToPosition(currentRound() - 1)) {
                workTime = TimeUtils.formatTime(roundCursor.getInt(roundCursor.getColumnIndex("round_time")));
                restTime = TimeUtils.formatTime(roundCursor.getInt(roundCursor.getColumnIndex("rest_time")));

                roundSettings.numberRounds = roundCursor.getCount();
            } else {
                restTime = TimeUtils.formatTime(cursor.getInt(cursor.getColumnIndexOrThrow("rest_time")));
                workTime = TimeUtils.formatTime(cursor.getInt(cursor.getColumnIndexOrThrow("round_time")));

                roundSettings.numberRounds = cursor.getInt(cursor.getColumnIndexOrThrow("number_rounds"));
            }

            // These four values come from the session row in both cases.
            roundSettings.alertPeriod = cursor.getInt(cursor.getColumnIndexOrThrow("alert_period"));
            roundSettings.startWorkingTime = cursor.getInt(cursor.getColumnIndexOrThrow("start_working_time"));
            roundSettings.warningTime = cursor.getInt(cursor.getColumnIndexOrThrow("warning_time"));
            roundSettings.endWorkingTime = cursor.getInt(cursor.getColumnIndexOrThrow("end_working_time"));

            // The icon marks sessions that have per-round rows. moveToFirst answers this whatever
            // the earlier moveToPosition did.
            boolean usingCustomRoundTimes = roundCursor != null && roundCursor.moveToFirst();
            customRoundsIcon.setVisibility(usingCustomRoundTimes ? View.VISIBLE : View.GONE);

            if(roundCursor != null) {
                roundCursor.close();
            }

            cursor.close();

            workTimeText.setText(String.format("%s%s", getString(R.string.work), workTime));
            restTimeText.setText(String.format("%s%s", getString(R.string.rest), restTime));
            // Before the timer starts, the main display shows the work time of the current round.
            mainTimeText.setText(workTime);
        } else if (cursor != null) {
            cursor.close();
        }

        // Uses currentRound(), so the text reads round 1 of numberRounds while no service is
        // connected.
        roundText.setText(String.format("%s%d/%d",
                getString(R.string.round),
                currentRound(),
                roundSettings.numberRounds));

        if(fullScreenRoundText != null) {
            fullScreenRoundText.setText(String.format(Locale.getDefault(), "%s%d/%d",
                    getString(R.string.round),
                    currentRound(),
                    roundSettings.numberRounds));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Settings may have changed keep-screen-on and the session, so both are reapplied on every
        // return, whatever the request or result code.
        mainTimeText.setKeepScreenOn(prefs.getBoolean("chb_keep_screen_on", true));
        loadSession(AppPreferences.getInstance().getSession());
    }

    /**
     * In full-screen mode, every touch restarts the three-second countdown. If the panel is
     * hidden, the touch only reveals it and returns true, so it doesn't reach a button underneath.
     * Later touches pass through while the panel stays visible.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        boolean isFullScreenMode = prefs.getBoolean("chb_hidden_panel", true);
        if(hiddenPanel != null && isFullScreenMode) {

            hiddenPanelTimer.start();

            if (hiddenPanel.getVisibility() != FrameLayout.VISIBLE) {

                hiddenPanel.setVisibility(FrameLayout.VISIBLE);
                fullScreenRoundText.setVisibility(View.GONE);

                RelativeLayout.LayoutParams mainTimeParams =
                        new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT);
                // With the panel showing, the main time sits between the time panel and the panel
                // itself instead of the round text.
                mainTimeParams.addRule(RelativeLayout.ABOVE, R.id.flHiddingPanel);
                mainTimeParams.addRule(RelativeLayout.BELOW, R.id.llTimePanel);
                mainTimeText.setLayoutParams(mainTimeParams);

                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onBackPressed() {
        Log.d("myTag", "MainActivity onBackPressed()");
        // Finishing begins before the counter is touched.
        super.onBackPressed();

        store = AppPreferences.getInstance();
        // The counter alternates: 0 becomes 1 on a back press, and 1 or more is logged and reset
        // to 0.
        int count = store.getAdShowOnExitCounter();
        Log.d("myTag", "MainActivity count INTERSITIAL EXIT = " + count);
        if (count >= 1) {
            Log.d("myTag", "SHOW INTERSITIAL");

            store.setAdShowOnExitCounter(0);
        } else {
            store.setAdShowOnExitCounter(count + 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);


    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("myTag", "MainActivity onDestroy");

        // Dismissed so its window doesn't outlive the activity.
        if(roundsPopup != null) {
            roundsPopup.dismiss();
        }

        // If service is running do not release SoundManager

        if (timerService == null) {
            // Sounds are released after a 4000 ms delay, and only when no service reference is
            // held.
            SoundManager.getInstance(getApplicationContext()).releaseDelayed(4000);
        }
    }

    /**
     * Forwards to the service; nothing happens while unbound.
     */
    public void pauseTimer() {
        if(timerService != null) {
            timerService.pause();
        }
    }

    /**
     * Forwards to the service; nothing happens while unbound.
     */
    public void resumeTimer() {
        if(timerService != null) {
            timerService.resume();
        }
    }

    /**
     * stopService runs even without a reference, so a started but unbound service is stopped too.
     * The screen then returns to black, round 1 and the start label, the session is reloaded and
     * rotation is unlocked.
     */
    public void stopTimer() {
        if(timerService != null) {
            timerService.cancelTimers();
            timerService = null;
        }
        stopService(new Intent(this, TimerService.class));

        applyBackground(BackgroundState.BLACK);

        // Uses the previous roundSettings. loadSession right after rewrites the round text from
        // the reloaded session.
        roundText.setText(String.format(Locale.getDefault(), "%s1/%d",
                getString(R.string.round), roundSettings.numberRounds));

        if(fullScreenRoundText != null) {
            fullScreenRoundText.setText(String.format(Locale.getDefault(), "%s1/%d",
                    getString(R.string.round), roundSettings.numberRounds));
        }

        loadSession(AppPreferences.getInstance().getSession());

        paused = false;
        fightButton.setText(getString(R.string.btn_fight));
        setRequestedOrientation(getScreenOrientation());
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {


    }

    boolean paused;

    /**
     * The last accelerometer reading, compared with the next one in isShake. It is 0 at start and
     * after each detected shake.
     */
    float lastX = 0;
    float lastY = 0;
    float lastZ = 0;
    /**
     * Counts above-threshold readings since the last detected shake. Calm readings don't reset it.
     */
    int shakeCount = 0;

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Accelerometer shakes toggle the timer while chb_sensor is on, which is the default.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            if (prefs.getBoolean("chb_sensor", true)) {
                if (isShake(event.values[0], event.values[1], event.values[2])) {
                    Log.d("myTag", "Shake!!!");
                    Tracker tracker = ((ContextHolder) getApplication()).getTracker(ContextHolder.TrackerId.APP_TRACKER);
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Sensor_usage")
                            .setAction("use_accelerometer_sensor")
                            .build());

                    // vibrate_time is a string preference parsed as milliseconds, default 500. A
                    // non-numeric value throws NumberFormatException.
                    vibrator.vibrate(Integer.parseInt(prefs.getString("vibrate_time", "500")));
                    onClickBtnFight(fightButton);
                }
            }
        } else if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // A proximity reading of 0 counts as covered, and this gesture is off by default.
            // Besides toggling the timer, it plays the default notification sound on the media
            // stream.
            if (event.values[0] == 0 && prefs.getBoolean("chb_proximity_sensor", false)) {
                Tracker tracker = ((ContextHolder) getApplication()).getTracker(ContextHolder.TrackerId.APP_TRACKER);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Sensor_usage")
                        .setAction("use_proximity_sensor")
                        .build());

                vibrator.vibrate(Integer.parseInt(prefs.getString("vibrate_time", "500")));
                onClickBtnFight(fightButton);

                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA).build();
                    r.setAudioAttributes(audioAttributes);
                } else {
                    //noinspection deprecation
                    r.setStreamType(AudioManager.STREAM_MUSIC);
                }
                r.play();
            }
        }
    }

    /**
     * Measures the change from the previous reading in units of g. For example, going from
     * (0,0,9.81) to (29.43,0,9.81) changes x by 3 g, which gives 3.0, above the default 2.75. The
     * default "2.75f" parses because Float.parseFloat accepts an f suffix. A shake is reported on
     * the reading that lifts shakeCount past shake_count, which with the default 3 is the fourth
     * above-threshold reading.
     */
    private boolean isShake(float x, float y, float z) {
        double acceleration;

        acceleration = Math.sqrt(Math.pow((x-lastX)/ SensorManager.GRAVITY_EARTH,2)
                + Math.pow((y-lastY)/ SensorManager.GRAVITY_EARTH,2)
                + Math.pow((z-lastZ)/ SensorManager.GRAVITY_EARTH,2));

        // Stored before the threshold check, so each reading is compared with the one right before
        // it.
        lastX = x;
        lastY = y;
        lastZ = z;

        if (acceleration > Float.parseFloat(prefs.getString("threshold", "2.75f"))) {
            shakeCount++;
            if (shakeCount > Integer.parseInt(prefs.getString("shake_count", "3"))) {
                Log.d("myTag", "shake_count " + prefs.getString("shake_count", "3"));

                shakeCount = 0;
                // Zeroing makes the next reading compare with zero, so gravity alone gives about 1
                // g, below the default threshold.
                lastX = 0;
                lastY = 0;
                lastZ = 0;
                return true;
            }
        }
        return false;
    }

    /**
     * With chb_colors on, which is the default, the user colors from color_round, color_rest and
     * color_warn are used, falling back to the resource colors. With it off, only the resource
     * colors are used. The color is set on the root view so the whole window changes.
     */
    public void applyBackground(BackgroundState state) {
        boolean useOwnColors = prefs.getBoolean("chb_colors", true);
        View mainWindow = findViewById(R.id.mainLayout).getRootView();

        switch (state) {
            case WORK:
                int defaultWorkColor = ContextCompat.getColor(this, R.color.work);

                if (useOwnColors) {
                    mainWindow.setBackgroundColor(prefs.getInt("color_round", defaultWorkColor));
                } else {
                    mainWindow.setBackgroundColor(defaultWorkColor);
                }
                break;
            case REST:
                int defaultRestColor = ContextCompat.getColor(this, R.color.rest);

                if (useOwnColors) {
                    mainWindow.setBackgroundColor(prefs.getInt("color_rest", defaultRestColor));
                } else {
                    mainWindow.setBackgroundColor(defaultRestColor);
                }
                break;
            case WARN:
                int defaultWarnColor = ContextCompat.getColor(this, R.color.warn);

                if (useOwnColors) {
                    mainWindow.setBackgroundColor(prefs.getInt("color_warn", defaultWarnColor));
                } else {
                    mainWindow.setBackgroundColor(defaultWarnColor);
                }
                break;
            case BLACK:
                mainWindow.setBackgroundColor(getResources().getColor(R.color.black));
                break;
        }

    }

    /**
     * Turns the current rotation into a fixed ActivityInfo orientation, so requesting it holds the
     * screen as it is. The natural orientation is inferred: portrait when the device is at least
     * as tall as wide at rotation 0 or 180, or wider than tall at 90 or 270. For example, a phone
     * at rotation 90 with width 1920 and height 1080 gives LANDSCAPE, while a natural-landscape
     * tablet at rotation 90 gives REVERSE_PORTRAIT.
     */
    public int getScreenOrientation()
    {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int width = display.getWidth();
        int height = display.getHeight();
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height >= width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height)
        {
            switch(rotation)
            {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape:
        else
        {
            switch(rotation)
            {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
            }
        }

        return orientation;
    }

    /**
     * Shows the session's per-round rows and marks the current round and whether it is resting,
     * which is false without a service. The cursor stays open for the adapter and is closed by the
     * dismiss listener.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showRoundsMenu() {
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View popupView = layoutInflater.inflate(R.layout.custom_rounds_info_layout, null);
        roundsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView recyclerView = (RecyclerView) popupView.findViewById(R.id.rvRoundsInfo);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        String[] sessionArg = new String[1];
        sessionArg[0] = String.valueOf(AppPreferences.getInstance().getSession());

        final Cursor cursor = getContentResolver().query(DataContract.RoundUri.getUri(),
                null, "session_id = ?", sessionArg, "number_rounds ASC");

        RoundsCursorAdapter roundsAdapter = new RoundsCursorAdapter(cursor, null, R.layout.custom_round_menu_item);
        recyclerView.setAdapter(roundsAdapter);

        boolean isResting = timerService != null && timerService.isResting();

        roundsAdapter.setSelectedRound(currentRound(), isResting);

        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP){
            roundsPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_rounds_menu_dialog, getTheme()));
        } else {
            //noinspection deprecation
            roundsPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_rounds_menu_dialog));
        }

        roundsPopup.setOutsideTouchable(true);
        roundsPopup.setFocusable(true);
        roundsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if(cursor != null) {
                    cursor.close();
                }
            }
        });

        // The first child of the content frame anchors the popup.
        ViewGroup rootView = (ViewGroup) ((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);

        final Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // 60 percent of the screen height; for example, 1920 px gives 1152.
        int height = (int)(size.y * .6);

        roundsPopup.setHeight(height);
        roundsPopup.showAtLocation(rootView, Gravity.CENTER_HORIZONTAL, 0, 0);
        recyclerView.smoothScrollToPosition(currentRound());
    }

    public class SessionSpinnerListener implements View.OnTouchListener, AdapterView.OnItemSelectedListener {
        boolean userSelected = false;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // only selections made by the user switch the session
            userSelected = true;
            return false;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            // Only a touched spinner acts. The flag is then cleared, so later selections made by
            // code are ignored until the next touch.
            if (userSelected) {
                String selectedSession = sessionSpinner.getSelectedItem().toString();
                int sessionId = sessionIdsByName.get(selectedSession);

                AppPreferences.getInstance().setSession(sessionId);

                // Resets the timer and reloads views from the session just saved.
                stopTimer();

                userSelected = false;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    /**
     * The upgrade prompt that onCreate shows when its counter reaches 2.
     */
    public static class PaidDialogFragment extends DialogFragment {

        public static PaidDialogFragment newInstance() {
            return new PaidDialogFragment();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.paid_dialog_title);
            builder.setMessage(R.string.paid_dialog_message);

            // Yes stores -1 so the prompt never returns, then opens the listing for this package
            // name plus ".paid" through ACTION_VIEW.
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppPreferences.getInstance().setPaidDialogCount(-1);
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("http://market.android.com/details?id="
                                    + getActivity().getPackageName() + ".paid"));

                    startActivity(intent);
                }
            });

            // Remind-later leaves the counter alone. It stays at 0 from onCreate, so the prompt
            // returns on the third creation after this one.
            builder.setNeutralButton(R.string.paid_dialog_remind, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dismiss();
                }
            });

            // Cancel also stores -1, which ends the prompt for good.
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppPreferences.getInstance().setPaidDialogCount(-1);
                    dialog.dismiss();
                }
            });

            return builder.create();
        }
    }

    /**
     * Without a service, the round is always 1.
     */
    private int currentRound() {
        return timerService != null ? timerService.getCurrentRound() : 1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles the request sent from onClickBtnFight. Empty results, as for an interrupted
        // request, are skipped; a grant loads the sounds and a denial repeats the notice.
        if (requestCode == 654 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                SoundManager.getInstance(this).loadOwnSounds();
            } else {
                Toast.makeText(this, R.string.need_storage_permission, Toast.LENGTH_LONG).show();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Initializes remote config with defaults from remote_def. It fetches with a 12-hour cache
     * expiry, which is 43200 seconds, and calls activateFetched whatever the task's outcome.
     */
    private void initFirebase() {
        FirebaseApp.initializeApp(this);
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.remote_def);

        long interval = TimeUnit.HOURS.toSeconds(12);

        remoteConfig.fetch(interval)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        remoteConfig.activateFetched();
                    }
                });
    }
}
