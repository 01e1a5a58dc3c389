/*
 * Gives each test the application, control over the main looper's clock, and helpers that write
 * sessions and rounds through the app's own content provider. The test data therefore arrives the
 * same way the screens read it.
 */
package com.soltatec.boxintervals;

import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.soltatec.boxintervals.db.DataContract;
import com.soltatec.boxintervals.db.DatabaseManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests. Robolectric makes a new application for each test but keeps the
 * classes, so the app's process-wide singletons are dropped after each test, as a new process
 * would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FreshApp {

	protected final ContextHolder app = (ContextHolder) RuntimeEnvironment.getApplication();

	@After
	public void dropProcessState() {
		// The database is closed before its reference is dropped, so the next test's
		// DatabaseManager opens a new one instead of reusing a closed handle. EventBus and
		// SoundManager are reset the same way, through their static fields.
		DatabaseManager.getInstance().getDatabase(app).close();
		ReflectionHelpers.setField(DatabaseManager.getInstance(), "database", null);
		ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
		ReflectionHelpers.setStaticField(SoundManager.class, "instance", null);
	}

	/** The timer service is not running: as on Android, binding to it connects nothing yet. */
	protected void serviceNotRunning() {
		// Robolectric then answers a bindService for TimerService without making a connection.
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, TimerService.class));
	}

	protected static void idle(long millis) {
		// Advances the main looper's clock by millis and runs every task that falls due, delayed
		// ones included; no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the main looper run until the condition holds: loaders query on their own threads. */
	protected static void until(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms looper time plus 10 ms real sleep, so about 5 s of each
		// before the assertion fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			idle(10);
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Adds a session and makes it the one in use; times in seconds. */
	protected int useNewSession(String name, int rounds, int roundTime, int restTime, int warning, int alert, int prepare) {
		ContentValues values = new ContentValues();
		values.put("session_name", name);
		values.put("number_rounds", rounds);
		values.put("round_time", roundTime);
		values.put("rest_time", restTime);
		values.put("warning_time", warning);
		values.put("alert_period", alert);
		values.put("start_working_time", prepare);
		// Fixed at 1 for every test session.
		values.put("end_working_time", 1);
		Uri uri = app.getContentResolver().insert(DataContract.SessionUri.getUri(), values);
		// The id is the last segment of the inserted row's uri: a uri ending in "/5" gives 5.
		int id = Integer.parseInt(uri.getLastPathSegment());
		AppPreferences.getInstance().setSession(id);
		return id;
	}

	protected void addRound(int sessionId, int number, int roundTime, int restTime) {
		ContentValues values = new ContentValues();
		values.put("session_id", sessionId);
		values.put("number_rounds", number);
		values.put("round_time", roundTime);
		values.put("rest_time", restTime);
		app.getContentResolver().insert(DataContract.RoundUri.getUri(), values);
	}

	protected Cursor rounds(int sessionId) {
		// Ordered by number_rounds, the order in which the rounds list shows them.
		return app.getContentResolver().query(DataContract.RoundUri.getUri(), null, "session_id = ?",
				new String[] { String.valueOf(sessionId) }, "number_rounds ASC");
	}

	protected Cursor session(int sessionId) {
		Cursor cursor = app.getContentResolver().query(DataContract.SessionUri.getUri(), null, "_id = ?",
				new String[] { String.valueOf(sessionId) }, null);
		// Positioned on the single matching row, so its columns can be read at once.
		cursor.moveToFirst();
		return cursor;
	}
}
