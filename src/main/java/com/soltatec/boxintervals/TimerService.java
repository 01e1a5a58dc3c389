/*
 * Foreground service that runs a boxing workout of prepare, round and rest phases and reports
 * progress over the default EventBus. onStartCommand loads the selected session and its optional
 * per-round rows, then startSession builds the warning, beep and round timers and starts either a
 * prepare countdown or round 1. Each phase's onFinish starts the next: a round's end builds and
 * starts a rest timer, and a rest's end rebuilds the round timers from the next row and starts
 * them. The last round's end resets and stops the service, while bound clients read the shared
 * fields and call pause, resume and reset.
 */
package com.soltatec.boxintervals;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.soltatec.boxintervals.activities.MainActivity;
import com.soltatec.boxintervals.db.DataContract;
import com.soltatec.boxintervals.speech.TtsSpeaker;

import org.greenrobot.eventbus.EventBus;

public class TimerService extends Service {

	/**
	 * Values read from the session row; numberRounds is the per-round row count when such rows
	 * exist.
	 */
	public static class WorkoutSettings{
		public int alertPeriod;
		public int warningTime;
		public int startWorkingTime;
		public int numberRounds;
		public int endWorkingTime;
	}

	public static class RoundChangedEvent {
		public final int roundNumber;
		public final int totalRounds;

		RoundChangedEvent(int roundNumber, int totalRounds) {
			this.roundNumber = roundNumber;
			this.totalRounds = totalRounds;
		}
	}

	public static class WorkoutFinishedEvent {
		public int totalRounds;

		WorkoutFinishedEvent(int totalRounds) {
			this.totalRounds = totalRounds;
		}
	}

	public static class RoundTimeEvent {
		public final int roundTime;

		RoundTimeEvent(int roundTime) {
			this.roundTime = roundTime;
		}
	}

	public static class RestTimeEvent {
		public final int restTime;

		RestTimeEvent(int restTime) {
			this.restTime = restTime;
		}
	}

	public static class ColorChangedEvent {
		public final MainActivity.BackgroundState color;

		ColorChangedEvent(MainActivity.BackgroundState color) {
			this.color = color;
		}
	}

	public static class TickEvent {
		public final int millis;

		TickEvent(int millis) {
			this.millis = millis;
		}
	}

	private enum TimerPhase {
		PREPARE, ROUND, REST
	}

	// timers
	private CountdownTimer prepareTimer;
	private CountdownTimer roundTimer;
	private CountdownTimer restTimer;
	private CountdownTimer warnTimer;
	private IntervalTimer pulseTimer;

	private int tickMillis;
	// params of workout
	private int roundTime;
	/**
	 * Round and rest lengths in seconds for the current or upcoming phase; they follow the
	 * per-round rows as those are read and back getRoundTime and getRestTime.
	 */
	private int restTime;

	/**
	 * One-based; compared against the round count to detect the final round, and advanced only
	 * when a rest ends.
	 */
	private int currentRound = 1;

	/**
	 * Makes the rest-end warning sound play at most once per rest; cleared when the rest finishes.
	 */
	private boolean restWarned;

	private TtsSpeaker speaker;

	private MainActivity.BackgroundState currentColor = MainActivity.BackgroundState.BLACK;
	/**
	 * Null while no phase is paused; isPaused and isResting read it.
	 */
	private TimerPhase pausedPhase = null;

	public enum TimerState {
		RESUME, PAUSE, STOP
	}

	private TimerState state = TimerState.STOP;

	private boolean warnEnabled;
	/**
	 * Selection argument holding the session id, reused by the per-round queries made when rounds
	 * and rests end.
	 */
	private String[] sessionArgs;
	private WorkoutSettings settings;
	private TimerBinder binder = new TimerBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		speaker = new TtsSpeaker(this);
		SoundManager.getInstance(getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("myTag", "TimerService onDestroy");
		speaker.release();
		reset();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(3217, buildNotification());
		sessionArgs = new String[]{String.valueOf(AppPreferences.getInstance().getSession())};

		Cursor cur = getContentResolver().query(DataContract.SessionUri.getUri(), null, "_id = ?", sessionArgs, null);
		// Per-round rows sorted by number_rounds; their order gives the row index used later as
		// currentRound - 1.
		Cursor rounds_cur = getContentResolver().query(DataContract.RoundUri.getUri(), null, "session_id = ?", sessionArgs, "number_rounds ASC");
		// True only when at least one per-round row exists; then the first row supplies round 1's
		// round and rest time.
		boolean roundsToTime = (rounds_cur != null && rounds_cur.moveToFirst());
		if (cur != null && cur.moveToFirst()) {
			settings = new WorkoutSettings();
			settings.alertPeriod = cur.getInt(cur.getColumnIndexOrThrow("alert_period"));
			settings.startWorkingTime = cur.getInt(cur.getColumnIndexOrThrow("start_working_time"));
			settings.warningTime = cur.getInt(cur.getColumnIndexOrThrow("warning_time"));
			settings.endWorkingTime = cur.getInt(cur.getColumnIndexOrThrow("end_working_time"));
			// getTotalRounds, the events and the first round timer all go by this value.
			settings.numberRounds = roundsToTime ? rounds_cur.getCount() : cur.getInt(cur.getColumnIndexOrThrow("number_rounds"));
			roundTime = roundsToTime ? rounds_cur.getInt(rounds_cur.getColumnIndex("round_time")) : cur.getInt(cur.getColumnIndexOrThrow("round_time"));
			restTime = roundsToTime ? rounds_cur.getInt(rounds_cur.getColumnIndex("rest_time")) : cur.getInt(cur.getColumnIndexOrThrow("rest_time"));

			// Warning time, alert period and prepare time always come from the session row, even
			// in per-round mode.
			startSession(settings.numberRounds,
					roundTime,
					restTime,
					cur.getInt(cur.getColumnIndexOrThrow("warning_time")),
					cur.getInt(cur.getColumnIndexOrThrow("alert_period")),
					cur.getInt(cur.getColumnIndexOrThrow("start_working_time")));
		}
		if (cur != null) cur.close();
		if (rounds_cur != null) rounds_cur.close();

		return START_NOT_STICKY;
	}

	private void startSession(int rounds_count, int rtime, int rest, int warn, int alert_period, int startWorkingTime) {

		state = TimerState.RESUME;
		currentRound = 1;

		// The warning and beep timers are built before the round timer and kept in fields; the
		// round timer must exist before a prepare countdown can finish, since that onFinish starts
		// it.
		scheduleWarning(rtime, warn);

		scheduleBeep(rtime, alert_period);

		scheduleRound(rtime, rounds_count, rest);

		// A positive prepare time counts down first with 200 ms ticks and its onFinish starts
		// round 1; otherwise round 1 starts at once with the same steps.
		if (startWorkingTime > 0)
			prepareTimer = new CountdownTimer(startWorkingTime * 1000, 200) {
				@Override
				public void onTick(long millisUntilFinished) {
					updateTick((int) millisUntilFinished);
				}

				@Override
				public void onFinish() {
					roundTimer.start();
					speaker.speak("Round 1");
					postColor(MainActivity.BackgroundState.WORK);
					if (pulseTimer != null) {
						pulseTimer.start();
					}
					if (warnEnabled) warnTimer.start();
					SoundManager.getInstance(getApplicationContext()).playRound(3);
				}

			}.start();
		else {
			roundTimer.start();
			speaker.speak("Round 1");
			postColor(MainActivity.BackgroundState.WORK);
			if (pulseTimer != null) {
				pulseTimer.start();
			}
			if (warnEnabled) warnTimer.start();
			SoundManager.getInstance(getApplicationContext()).playRound(3);
		}
	}

	/**
	 * Adds 800 ms to both the posted and the stored value, so 4200 ms left is reported as 5000.
	 */
	private void updateTick(int millisUntilFinished) {
		EventBus.getDefault().post(new TickEvent(millisUntilFinished + 800));
		tickMillis = millisUntilFinished + 800;
	}

	private void scheduleWarning(int rtime, int warn) {
		if (warn > 0 && rtime - warn > 0) {
			warnEnabled = true;
			// Lasts the round minus the warning time, so a 180 s round with a 10 s warning fires
			// 170 s in and turns the colour to WARN; its ticks do nothing.
			warnTimer = new CountdownTimer((rtime - warn) * 1000, 300) {
				@Override
				public void onTick(long millisUntilFinished) {

				}

				@Override
				public void onFinish() {
					Log.d("myTag", "warnTimer onFinish()");
					postColor(MainActivity.BackgroundState.WARN);
					SoundManager.getInstance(getApplicationContext()).playWarning(3);
				}
			};
		} else warnEnabled = false;
	}

	private void scheduleBeep(int rtime, int alert_period) {
		// This timer is built for the first round and again for each per-round row, and restarted
		// every round. Its first tick comes at start and is skipped, so a 180 s round with period
		// 60 beeps at about 60 and 120 s. onFinish re-arms the skip for the next round.
		if (alert_period > 0 && rtime - alert_period > 0) {
			pulseTimer = new IntervalTimer(rtime * 1000, alert_period * 1000) {
				boolean firstTick = true;

				@Override
				public void onTick(long millisUntilFinished) {
					if (firstTick) {
						firstTick = false;
					} else {
						SoundManager.getInstance(getApplicationContext()).playAlert(3);
					}
				}

				@Override
				public void onFinish() {
					firstTick = true;
				}

			};
		} else pulseTimer = null;
	}

	private void scheduleRest(final int rest) {
		restTimer = new CountdownTimer(rest * 1000, 200) {
			@Override
			public void onTick(long millisUntilFinished) {
				updateTick((int) millisUntilFinished);
				// The rest-end sound is enabled only when the session's end_working_time is
				// exactly 1, and it plays on the first tick under 10400 ms.
				boolean last_rest_warning = settings.endWorkingTime == 1;
				if (millisUntilFinished < 10400 && !restWarned && last_rest_warning) {
					SoundManager.getInstance(getApplicationContext()).playRestEndWarning(3);
					restWarned = true;
				}
			}

			@Override
			public void onFinish() {
				restWarned = false;
				currentRound++;
				int local_rest = 0;
				int local_round = 0;
				// Row currentRound - 1 now belongs to the round about to start; with no per-round
				// rows nothing is rebuilt, and the round, warning and beep timers built earlier
				// are restarted with their old lengths.
				Cursor cur = getContentResolver().query(DataContract.RoundUri.getUri(), null, "session_id = ?", sessionArgs, "number_rounds ASC");
				if (cur != null && cur.moveToPosition(currentRound - 1)) {
					local_round = cur.getInt(cur.getColumnIndex("round_time"));
					local_rest = cur.getInt(cur.getColumnIndex("rest_time"));
					scheduleRound(local_round, cur.getCount(), local_rest);
					scheduleWarning(local_round, settings.warningTime);
					scheduleBeep(local_round, settings.alertPeriod);

					// The rest length is posted only when another rest follows, that is, when this
					// row is not the last.
					if (!cur.isLast()) {
						EventBus.getDefault().post(new RestTimeEvent(local_rest));
						restTime = local_rest;
					}
				}
				if (cur != null) cur.close();

				roundTimer.start();
				// The spoken text adds Final on the last round, for example Round 3. Final when
				// there are three rounds.
				String txt = (currentRound == settings.numberRounds) ? "Round " + currentRound + ". Final" : "Round " + currentRound;
				speaker.speak(txt);
				postColor(MainActivity.BackgroundState.WORK);
				if (pulseTimer != null) {
					pulseTimer.start();
				}
				if (warnEnabled) warnTimer.start();
				EventBus.getDefault().post(new RoundChangedEvent(currentRound, settings.numberRounds));
				SoundManager.getInstance(getApplicationContext()).playRound(3);
			}
		};

	}

	/**
	 * freezeRound and freezeRest are captured when the timer is built: the round count that ends
	 * the workout, and the rest length used when no row is found.
	 */
	private void scheduleRound(int rtime, final int freezeRound, final int freezeRest) {
		roundTimer = new CountdownTimer(rtime * 1000, 200) {
			@Override
			public void onTick(long millisUntilFinished) {
				updateTick((int) millisUntilFinished);
			}

			@Override
			public void onFinish() {
				int local_rest = freezeRest;
				Log.d("myTag", " ");
				SoundManager.getInstance(getApplicationContext()).playRound(3);
				// With 2 rounds, round 2's end matches freezeRound 2 and the workout ends, while
				// round 1's end goes on to a rest.
				if (currentRound == freezeRound) {
					// last round done: workout finished
					state = TimerState.STOP;
					postColor(MainActivity.BackgroundState.BLACK);
					reset();
					EventBus.getDefault().post(new WorkoutFinishedEvent(settings.numberRounds));
					stopSelf();

				} else {
					// rest
					int local_round = 0;
					Cursor cur = getContentResolver().query(DataContract.RoundUri.getUri(), null, "session_id = ?", sessionArgs, "number_rounds ASC");
					// Reads the rest after the round that just ended from that round's row and the
					// next round's length from the following row; rows (180,60),(120,30) give a 60
					// s rest and post 120.
					if (cur != null && cur.moveToPosition(currentRound - 1)) {
						local_rest = cur.getInt(cur.getColumnIndex("rest_time"));

						if (cur.moveToNext()) {
							local_round = cur.getInt(cur.getColumnIndex("round_time"));
							EventBus.getDefault().post(new RoundTimeEvent(local_round));
							roundTime = local_round;
						}
					}
					if (cur != null) cur.close();

					scheduleRest(local_rest);
					Log.d("myTag", " ");
					restTimer.start();
					postColor(MainActivity.BackgroundState.REST);
				}
			}
		};
	}

	private Notification buildNotification() {
		Intent notificationIntent = new Intent(this, MainActivity.class);
		notificationIntent.putExtra("openFragmentKey", TimerService.class.getSimpleName());

		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras, which carry this service's simple name under openFragmentKey.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		// The channel id must match the one ContextHolder registers on Android 8.0 and later.
		return new NotificationCompat.Builder(this, "boxing_timer_channel")
				.setContentTitle("Boxing timer running")
				.setOnlyAlertOnce(true)
				.setSound(null)
				.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.ic_notif)
				.setOngoing(true)
				.setColor(Color.GREEN)
				.setColorized(true)
				.setChannelId("boxing_timer_channel")
				.build();
	}

	private void postColor(MainActivity.BackgroundState color) {
		EventBus.getDefault().post(new ColorChangedEvent(color));
		currentColor = color;
	}

	/**
	 * Only one phase is paused: the round, with its warning and beep timers, is checked first,
	 * then rest, then prepare; state becomes PAUSE even when none of them is running.
	 */
	public void pause() {
		state = TimerState.PAUSE;
		if (roundTimer.isRunning()) {
			roundTimer.pause();
			if (warnTimer != null) {
				warnTimer.pause();
				Log.d("myTag", "pausCounter warnTimer!=0 \ufffd pause()");
			}
			if (pulseTimer != null) {
				pulseTimer.pause();
			}
			pausedPhase = TimerPhase.ROUND;
			Log.e("myTag", "pauseCounter() roundTimer isActive");
		} else if (restTimer != null && restTimer.isRunning()) {
			pausedPhase = TimerPhase.REST;
			restTimer.pause();
			Log.e("myTag", "pauseCounter() restTimer isActive");
		} else if (prepareTimer.isRunning()) {
			prepareTimer.pause();
			pausedPhase = TimerPhase.PREPARE;
			Log.e("myTag", "pauseCounter() prepTimer isActive");
		}
	}

	public boolean isResting() {
		return restTimer != null && (restTimer.isRunning() || pausedPhase == TimerPhase.REST);
	}

	public TimerState getState() {
		return state;
	}

	public int getTickMillis() {
		return tickMillis;
	}

	public int getCurrentRound() {
		return currentRound;
	}

	public int getTotalRounds() {
		return settings.numberRounds;
	}

	public int getRoundTime() {
		return roundTime;
	}

	public int getRestTime() {
		return restTime;
	}

	public MainActivity.BackgroundState getCurrentColor() {
		return currentColor;
	}

	public void resume() {
		state = TimerState.RESUME;
		// Expects pausedPhase to have been set by pause.
		switch (pausedPhase) {
			case ROUND:
				roundTimer.resume();
				if (pulseTimer != null) {
					pulseTimer.resume();
				}
				if (warnTimer != null) {
					warnTimer.resume();
					Log.d("myTag", "resumeCounter() warnTimer!=0 \ufffd resume");
				}
				break;
			case REST:
				restTimer.resume();
				break;
			case PREPARE:
				prepareTimer.resume();
				break;
		}
		pausedPhase = null;
	}

	/**
	 * Also used by onDestroy and at the workout's end; BLACK is posted before the timers are
	 * cancelled.
	 */
	public void reset() {
		postColor(MainActivity.BackgroundState.BLACK);
		cancelTimers();
		warnEnabled = false;
		currentRound = 1;
	}

	/**
	 * Each timer is cancelled and its field set to null, so the null checks in pause, resume and
	 * isResting treat it as gone.
	 */
	public void cancelTimers() {
		if (roundTimer != null) {
			roundTimer.cancel();
			roundTimer = null;
		}
		if (prepareTimer != null) {
			prepareTimer.cancel();
			prepareTimer = null;
		}
		if (restTimer != null) {
			restTimer.cancel();
			restTimer = null;
		}
		if (warnTimer != null) {
			warnTimer.cancel();
			warnTimer = null;
		}
		if (pulseTimer != null) {
			pulseTimer.cancelPending();
			pulseTimer = null;
		}
		currentRound = 1;
	}

	public boolean isPaused() {
		return pausedPhase != null;
	}

	public class TimerBinder extends Binder {
		public TimerService getService() {
			return TimerService.this;
		}
	}

}
