/*
 * Drives MainActivity through Robolectric, with the workout timer measured on the main looper's
 * clock. idle(ms) moves time forward, and the assertions read the screen, the sounds played, the
 * spoken text and the services started or stopped. Tests either start the screen with the timer
 * service unbindable, so that FIGHT must start the service, or use runningWorkout, where a started
 * service is bound at once. Times in the comments count from the service's start.
 */
package com.soltatec.boxintervals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltatec.boxintervals.activities.MainActivity;
import com.soltatec.boxintervals.activities.SettingsActivity;
import com.soltatec.boxintervals.db.DataContract;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends FreshApp {

	/**
	 * The controller of the latest start(); pause and resume go through it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	private MainActivity start() {
		// setup takes the activity through create, start and resume, so it is on screen.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		return activity;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int background() {
		// The screen's colour is read from the ColorDrawable on the window's root view.
		return ((ColorDrawable) activity.findViewById(R.id.mainLayout).getRootView().getBackground()).getColor();
	}

	private int color(int id) {
		return ContextCompat.getColor(app, id);
	}

	private SoundPool soundPool() {
		// Reads the private pool of the current SoundManager; getInstance also cancels any release
		// that is pending.
		return ReflectionHelpers.getField(SoundManager.getInstance(app), "soundPool");
	}

	/**
	 * A first start with no stored session shows seeded session 1, 12 rounds of 3:00 with 1:00
	 * rest, as one of 3 seeded sessions. The notification channel and the default EventBus exist
	 * after the start.
	 */
	@Test
	public void firstStartShowsTheSeededSession() {
		serviceNotRunning();
		start();

		assertEquals("Round 1/12", text(R.id.tvCurRound));
		assertEquals("Work 03:00", text(R.id.tvWorkTime));
		assertEquals("Rest 01:00", text(R.id.tvRestTime));
		assertEquals("03:00", text(R.id.tvMainTime));
		Spinner sessions = (Spinner) activity.findViewById(R.id.tvTitleSession);
		assertEquals(3, sessions.getCount());
		assertEquals("classic boxing", sessions.getSelectedItem());
		assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("boxing_timer_channel"));
		assertNotNull(EventBus.getDefault());
	}

	@Test
	public void fightRunsTheWorkoutThroughRoundsAndRests() {
		// 2 rounds of 3 s with 2 s rest, a 1 s warning, no alert and 2 s of preparation.
		useNewSession("short", 2, 3, 2, 1, 0, 2);
		serviceNotRunning();
		start();
		activity.findViewById(R.id.btnFight).performClick();

		// The click only asks for the service to be started; the intent it used is taken from the
		// shadow app, and the service is built from it below.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TimerService.class.getName(), started.getComponent().getClassName());
		assertEquals("PAUSE", text(R.id.btnFight));
		// Android now runs the service
		ServiceController<TimerService> service = Robolectric.buildService(TimerService.class, started).create();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Text-to-speech is made ready by hand, so the round announcements are spoken.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		service.startCommand(0, 1);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("boxing_timer_channel", notification.getChannelId());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		// At 0.1 s the 2 s preparation is counting down.
		idle(100);
		assertEquals("00:02", text(R.id.tvMainTime));
		// At 2.1 s round 1 is running.
		idle(2000);
		assertEquals(color(R.color.work), background());
		assertEquals("Round 1", shadowOf(tts).getLastSpokenText());
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.gong));
		// At 4.1 s the time is within the last second of the 3 s round, the 1 s warning period.
		idle(2000);
		assertEquals(color(R.color.warn), background());
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.warning));
		// Round 1 ends at 5 s, so at 5.1 s the rest is running.
		idle(1000);
		assertEquals(color(R.color.rest), background());
		// The 2 s rest ends at 7 s, and round 2, the last one, starts.
		idle(2000);
		assertEquals(color(R.color.work), background());
		assertEquals("Round 2. Final", shadowOf(tts).getLastSpokenText());
		assertEquals("Round 2/2", text(R.id.tvCurRound));
		// Round 2 ends at 10 s. At 10.1 s the workout is over with no rest after the last round,
		// the screen is reset, and the service has stopped itself.
		idle(3000);
		assertEquals(color(R.color.black), background());
		assertEquals("Round 1/2", text(R.id.tvCurRound));
		assertEquals("FIGHT", text(R.id.btnFight));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	/** A workout already runs (the notification opens the screen): the screen binds to it. */
	private TimerService runningWorkout() {
		// The service is started before the screen, and the shadow app hands its binder to any
		// bindService for TimerService, so the new screen finds a workout in progress.
		TimerService service = Robolectric.buildService(TimerService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TimerService.class),
				service.onBind(null));
		start();
		return service;
	}

	@Test
	public void fightPausesAndResumes() {
		// 10 s rounds with 5 s rest and no warning, alert or preparation.
		useNewSession("short", 2, 10, 5, 0, 0, 0);
		TimerService service = runningWorkout();
		assertEquals("PAUSE", text(R.id.btnFight));
		idle(2000);

		activity.findViewById(R.id.btnFight).performClick();
		assertEquals("RESUME", text(R.id.btnFight));
		String paused = text(R.id.tvMainTime);
		// While the workout is paused, these 3 s of looper time do not count.
		idle(3000);
		assertEquals(paused, text(R.id.tvMainTime));
		assertTrue(service.isPaused());

		activity.findViewById(R.id.btnFight).performClick();
		assertEquals("PAUSE", text(R.id.btnFight));
		idle(3000);
		// 2 s before the pause plus 3 s after it leave 10 - 5 = 5 s of the round.
		assertEquals("00:05", text(R.id.tvMainTime));
	}

	@Test
	public void theMainTimeIsTheSameInAHalfHourTimeZone() {
		TimeZone zone = TimeZone.getDefault();
		// A zone with a half-hour offset; finally puts the old default back so later tests are not
		// affected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
		try {
			useNewSession("short", 2, 10, 5, 0, 0, 0);
			runningWorkout();
			idle(2000);
			// 2 s into a 10 s round leaves 8 s, whatever the default zone.
			assertEquals("00:08", text(R.id.tvMainTime));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aSinglePerRoundRowEndsTheWorkoutAfterItsRound() {
		// The session says 3 rounds, but its one per-round row is what runs: the screen shows 1
		// round of 3 s.
		int id = useNewSession("one row", 3, 10, 5, 0, 0, 0);
		addRound(id, 1, 3, 2);
		TimerService service = runningWorkout();
		assertEquals("Round 1/1", text(R.id.tvCurRound));
		// At 3.1 s the only round is over, and the row's 2 s rest is not run.
		idle(3100);
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals("FIGHT", text(R.id.btnFight));
	}

	@Test
	public void alertsFollowEachRoundsOwnLength() {
		// 4 s rounds, 1 s rest, warning 0 and alert 1; the rows give the round and rest lengths
		// 4/1, 2/3 and 2/1.
		int id = useNewSession("rows", 3, 4, 1, 0, 1, 0);
		addRound(id, 1, 4, 1);
		addRound(id, 2, 2, 3);
		addRound(id, 3, 2, 1);
		runningWorkout();
		// 3.5 s is still inside round 1, which runs from 0 to 4 s.
		idle(3500);
		assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.alert));
		// round 2 runs from 5 to 7 s, then its rest to 10 s
		idle(4000);
		assertEquals(color(R.color.rest), background());
		// At 7.5 s the workout is in round 2's rest; clearing the played list means only sounds
		// from here on are checked.
		shadowOf(soundPool()).clearPlayed();
		idle(2000);
		// Up to 9.5 s, still inside that 3 s rest, no alert plays.
		assertFalse(shadowOf(soundPool()).wasResourcePlayed(R.raw.alert));
	}

	@Test
	public void resetStopsTheWorkout() {
		useNewSession("short", 2, 10, 5, 0, 0, 0);
		runningWorkout();
		idle(2000);

		// Reset stops the service and puts the screen back to the first round's full 10 s.
		activity.findViewById(R.id.btnRes).performClick();
		assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("FIGHT", text(R.id.btnFight));
		assertEquals("00:10", text(R.id.tvMainTime));
		assertEquals(color(R.color.black), background());
		// Ten more seconds change nothing, because no timer keeps counting after the reset.
		idle(10000);
		assertEquals("Round 1/2", text(R.id.tvCurRound));
	}

	@Test
	public void exitClosesTheScreen() {
		serviceNotRunning();
		start();
		activity.findViewById(R.id.btnExit).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pickingAnotherSessionSwitchesItAndStopsTheTimer() {
		serviceNotRunning();
		start();
		Spinner sessions = (Spinner) activity.findViewById(R.id.tvTitleSession);
		// A touch comes before the selection, as a finger would make when picking.
		sessions.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Item 1, the second seeded session, is session id 2, with 4 rounds of 2:00.
		sessions.setSelection(1);
		idle(100);

		assertEquals(2, AppPreferences.getInstance().getSession());
		assertEquals(TimerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("Round 1/4", text(R.id.tvCurRound));
		assertEquals("Work 02:00", text(R.id.tvWorkTime));
		// and stays the session in use on the next start
		start();
		assertEquals("amateur boxing", ((Spinner) activity.findViewById(R.id.tvTitleSession)).getSelectedItem());
	}

	@Test
	public void aTouchOnTheSpinnerWithoutAPickLeavesTheWorkoutRunningOnResume() {
		useNewSession("short", 2, 10, 5, 0, 0, 0);
		runningWorkout();
		idle(100);
		// A touch alone, with no new selection, is followed by a pause and a resume of the screen;
		// the running workout must not be stopped.
		activity.findViewById(R.id.tvTitleSession).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		controller.pause().resume();
		idle(100);
		assertNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void customRoundsIconOpensTheRoundsWithTheCurrentOneMarked() {
		// Two per-round rows for seeded session 1: 120 s of work with 30 s of rest, then 90 s with
		// 45 s.
		addRound(1, 1, 120, 30);
		addRound(1, 2, 90, 45);
		serviceNotRunning();
		start();
		View icon = activity.findViewById(R.id.ivCustomRoundsUsing);
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertEquals("Round 1/2", text(R.id.tvCurRound));
		assertEquals("Work 02:00", text(R.id.tvWorkTime));

		icon.performClick();
		RecyclerView list = (RecyclerView) shadowOf(app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.rvRoundsInfo);
		// The list is measured and laid out by hand, so that its rows exist as children.
		list.measure(0, 0);
		list.layout(0, 0, 500, 1000);
		View first = list.getChildAt(0);
		assertEquals("Work 02:00", ((TextView) first.findViewById(R.id.tvRoundTime)).getText().toString());
		// Round 1 is current and not resting, so only its work cell has the work colour, and round
		// 2's cells stay transparent.
		assertEquals(color(R.color.work), ((ColorDrawable) first.findViewById(R.id.tvRoundTime).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) first.findViewById(R.id.tvRoundRest).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getChildAt(1).findViewById(R.id.tvRoundTime).getBackground()).getColor());
	}

	private void sense(Sensor sensor, float... values) {
		SensorManager sensors = app.getSystemService(SensorManager.class);
		// Sends the values to every listener registered for that sensor.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	@Test
	public void shakesOverTheThresholdPressTheFightButton() {
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
		serviceNotRunning();
		start();
		// changes of 2 g stay under the default threshold of 2.75 g
		for (int i = 0; i < 6; i++) {
			// Going from +9.81 to -9.81 m/s² is a change of 19.62, which is 2 × 9.81.
			sense(accelerometer, 0, 0, i % 2 == 0 ? 9.81f : -9.81f);
		}
		assertEquals(null, shadowOf(app).getNextStartedService());
		// changes of 3 g and more: the fourth one over the threshold is a shake
		for (int i = 0; i < 4; i++) {
			// The first step, from the last -9.81 to 19.62, is 29.43 m/s² (3 g); each later swing
			// between ±19.62 is 39.24 m/s² (4 g).
			sense(accelerometer, 0, 0, i % 2 == 0 ? 19.62f : -19.62f);
		}
		assertEquals(TimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("PAUSE", text(R.id.btnFight));
	}

	@Test
	public void coveredProximitySensorPressesTheFightButtonWhenSet() {
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(proximity);
		// the phone's notification sound, which confirms the press
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(300, 0));
		serviceNotRunning();
		start();
		// Covered (0) does nothing while chb_proximity_sensor has not been turned on.
		sense(proximity, 0);
		assertEquals(null, shadowOf(app).getNextStartedService());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chb_proximity_sensor", true).apply();
		// Uncovered (5) with the setting on still starts nothing; only the change to 0 that
		// follows presses the button.
		sense(proximity, 5);
		assertEquals(null, shadowOf(app).getNextStartedService());
		sense(proximity, 0);
		assertEquals(TimerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void fullScreenHidesThePanelAfterThreeSecondsAndATouchBringsItBack() {
		serviceNotRunning();
		start();
		View panel = activity.findViewById(R.id.flHiddingPanel);
		// 2.5 s after the start the panel is still shown; by 3.5 s it is gone and the full-screen
		// round label has replaced it.
		idle(2500);
		assertEquals(View.VISIBLE, panel.getVisibility());
		idle(1000);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.tvCurRoundFullScreen).getVisibility());
		assertEquals("Round 1/12", text(R.id.tvCurRoundFullScreen));

		// The activity consumes the touch, and the touch brings the panel back.
		assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.tvCurRoundFullScreen).getVisibility());
	}

	private AlertDialog thirdStartDialog() {
		// Two starts, each finished, then a third; the dialog counts only if it is a new one and
		// is showing, otherwise the result is null.
		start().finish();
		start().finish();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != before && dialog.isShowing() ? dialog : null;
	}

	@Test
	public void paidDialogShowsOnEveryThirdStartUntilCancelled() {
		serviceNotRunning();
		// After the neutral button the dialog comes back three starts later; after the negative
		// button it does not.
		thirdStartDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		thirdStartDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(null, thirdStartDialog());
	}

	@Test
	public void paidDialogYesOpensTheStorePage() {
		serviceNotRunning();
		thirdStartDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the tasks the button posted before the started activity is checked.
		idle(0);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals("http://market.android.com/details?id=com.soltatec.boxintervals.paid", store.getDataString());
		// Once the positive button has been used, the dialog is not shown again.
		assertEquals(null, thirdStartDialog());
	}

	@Test
	public void ownSoundsAskForTheStoragePermissionOnFight() {
		// With an own sound path stored, FIGHT first asks for storage access, with request code
		// 654 instead of the 653 that MyListPref uses.
		AppPreferences.getInstance().setRoundOwnSoundPath("/sdcard/bell.mp3");
		serviceNotRunning();
		start();
		activity.findViewById(R.id.btnFight).performClick();
		assertEquals("Your own sounds need access to the storage", ShadowToast.getTextOfLatestToast());
		assertEquals(654, shadowOf(activity).getLastRequestedPermission().requestCode);
	}

	@Test
	public void settingsOpenFromTheButtonAndTheirChangesShowOnReturn() {
		serviceNotRunning();
		start();
		activity.findViewById(R.id.btnSet).performClick();
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
		// Opening settings raised the start ad counter from 0 to 1.
		assertEquals(1, AppPreferences.getInstance().getAdShowOnStartCounter());
		ContentValues values = new ContentValues();
		values.put("round_time", 150);
		// The settings changes are made directly in the provider and the preferences: a 150 s
		// round and keep-screen-on turned off.
		app.getContentResolver().update(DataContract.SessionUri.getUri(), values, "_id = ?", new String[] { "1" });
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chb_keep_screen_on", false).apply();

		// Even a cancelled result makes the screen reload, so 150 s shows as 02:30.
		shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Work 02:30", text(R.id.tvWorkTime));
		assertFalse(activity.findViewById(R.id.tvMainTime).getKeepScreenOn());
	}

	@Test
	public void everySecondBackPressCountsAnExit() {
		serviceNotRunning();
		// The first back press sets the exit counter to 1, and the second puts it back to 0.
		start().onBackPressed();
		assertEquals(1, AppPreferences.getInstance().getAdShowOnExitCounter());
		start().onBackPressed();
		assertEquals(0, AppPreferences.getInstance().getAdShowOnExitCounter());
	}

	@Test
	public void settingsAreRefusedWhileAWorkoutRuns() {
		useNewSession("short", 2, 10, 5, 0, 0, 0);
		runningWorkout();
		activity.findViewById(R.id.btnSet).performClick();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertEquals("Stop the timer first", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownColoursColourTheScreenUnlessTurnedOff() {
		// An own round colour is used for the work background while chb_colors is on, and the
		// built-in work colour is used once it is turned off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("color_round", Color.MAGENTA).apply();
		serviceNotRunning();
		start();
		activity.applyBackground(MainActivity.BackgroundState.WORK);
		assertEquals(Color.MAGENTA, background());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("chb_colors", false).apply();
		activity.applyBackground(MainActivity.BackgroundState.WORK);
		assertEquals(color(R.color.work), background());
	}
}
