/*
 * Lets the user edit the round time and rest time of each round of the session currently selected
 * in AppPreferences. On creation it reads that session's row. If the session has no round rows
 * yet, it inserts one row per round, each copying the session's round and rest times. A
 * CursorLoader then feeds the rounds, ordered by round number, to a RoundsCursorAdapter. Clicking
 * a round or rest entry records the row and column being edited and opens a TimePickerFragment,
 * whose onTimeSet callback writes the new value and restarts the loader. The edited row and column
 * survive recreation through the saved instance state.
 */
package com.soltatec.boxintervals.activities;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.appodeal.ads.Appodeal;
import com.soltatec.boxintervals.ContextHolder;
import com.soltatec.boxintervals.R;
import com.soltatec.boxintervals.AppPreferences;
import com.soltatec.boxintervals.adapters.RoundsCursorAdapter;
import com.soltatec.boxintervals.db.DataContract;
import com.soltatec.boxintervals.dialog.TimePickerFragment;

public class CustomizeRoundsActivity
		extends AppCompatActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, RoundsCursorAdapter.RoundViewHolder.OnRoundClickListener, TimePickerFragment.OnTimeSetListener {

	private RecyclerView roundsList;
	private String sessionId;
	/**
	 * The _ID of the round row the open picker edits. It is set in showEditDialog, restored in
	 * onCreate and read by onTimeSet.
	 */
	private int roundId;
	/**
	 * Either round_time or rest_time: the column onTimeSet writes to.
	 */
	private String columnName;

	/**
	 * Plain holder for one row's number_rounds, round_time and rest_time, filled by fromCursor
	 * from the cursor's current row.
	 */
	public static class RoundData {
		public int numberRounds;
		public int roundTime;
		public int restTime;

		public static RoundData fromCursor(Cursor cursor) {
			RoundData roundData = new RoundData();
			roundData.numberRounds = cursor.getInt(cursor.getColumnIndex("number_rounds"));
			roundData.roundTime = cursor.getInt(cursor.getColumnIndex("round_time"));
			roundData.restTime = cursor.getInt(cursor.getColumnIndex("rest_time"));
			return roundData;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customize_rounds);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_white_arrow_back);

		roundsList = (RecyclerView) findViewById(R.id.rvRounds);
		roundsList.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(CustomizeRoundsActivity.this);
		roundsList.setLayoutManager(llm);

		// The selected session id, as text, is the selection argument for the session lookup, the
		// rounds query and the loader.
		sessionId = String.valueOf(AppPreferences.getInstance().getSession());
		String[] selectionArgs = new String[] { sessionId };
		Cursor cursorSession = getContentResolver().query(DataContract.SessionUri.getUri(), null,
				BaseColumns._ID + " = ?", selectionArgs, null);
		// If no session row matches, nothing is seeded.
		if (cursorSession.moveToFirst()) {
			int numberRounds = cursorSession.getInt(cursorSession.getColumnIndexOrThrow("number_rounds"));
			Cursor cursorRounds = getContentResolver().query(DataContract.RoundUri.getUri(), null,
					"session_id = ?", selectionArgs,
					"number_rounds ASC");
			// No rounds stored for this session yet: create them from the session defaults
			if (!cursorRounds.moveToFirst()) {
				int roundTime = cursorSession.getInt(cursorSession.getColumnIndexOrThrow("round_time"));
				int restTime = cursorSession.getInt(cursorSession.getColumnIndexOrThrow("rest_time"));
				// Rounds are numbered from 1, so a session with number_rounds 4 gets rows numbered
				// 1 to 4. With zero rounds the loop inserts nothing.
				for (int i = 1; i <= numberRounds; i++) {
					ContentValues values = new ContentValues();
					values.put("session_id", selectionArgs[0]);
					values.put("round_time", roundTime);
					values.put("rest_time", restTime);
					values.put("number_rounds", i);
					getContentResolver().insert(DataContract.RoundUri.getUri(), values);
				}
			}

			cursorRounds.close();
		}

		cursorSession.close();

		// The loader starts after seeding, so its first query already sees any rows inserted
		// above. restartLoader in onTimeSet reuses this id.
		getSupportLoaderManager().initLoader(4723, null, this);

		// The adapter starts with no cursor; onLoadFinished hands it one through bindRound, and
		// onLoaderReset clears it with null.
		RoundsCursorAdapter adapter = new RoundsCursorAdapter(null, this);
		roundsList.setAdapter(adapter);

		// After recreation, an open time picker is reattached to this activity. The row and column
		// it edits are restored, so onTimeSet writes to the same place.
		if (savedInstanceState != null) {
			TimePickerFragment timePickerFragment = (TimePickerFragment)getSupportFragmentManager().findFragmentByTag("dialog");
			if (timePickerFragment != null) {
				columnName = savedInstanceState.getString("columnNameKey");
				roundId = savedInstanceState.getInt("roundIdKey");
				timePickerFragment.setListener(this);
			}
		}
		Appodeal.show(this, 64);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Appodeal.onResume(this, 4);
		ContextHolder.sendScreenName(
				this,
				"BoxingTimerFree " + CustomizeRoundsActivity.class.getSimpleName()
		);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this,
				DataContract.RoundUri.getUri(),
				null,
				"session_id = ?",
				new String[] {sessionId},
				"number_rounds ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		RoundsCursorAdapter adapter = (RoundsCursorAdapter)roundsList.getAdapter();
		adapter.bindRound(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		RoundsCursorAdapter adapter = (RoundsCursorAdapter)roundsList.getAdapter();
		adapter.bindRound(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("roundIdKey", roundId);
		outState.putString("columnNameKey", columnName);
		super.onSaveInstanceState(outState);
	}


	/**
	 * Skips the write when the picked value equals the one the dialog opened with. Otherwise it
	 * updates only columnName on the row roundId, then reloads so the list shows the change.
	 */
	@Override
	public void onTimeSet(int value, int defaultValue) {
		if (defaultValue == value) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put(columnName, value);
		getContentResolver()
				.update(DataContract.RoundUri.getUri(), values, BaseColumns._ID + " = ?", new String[] {String.valueOf(roundId)});

		getSupportLoaderManager().restartLoader(4723, null, this);
	}


	@Override
	public void onRoundClick(View view, int position) {
		showEditDialog(true, position);
	}

	@Override
	public void onRestClick(View view, int position) {
		showEditDialog(false, position);
	}

	/**
	 * Reads the clicked row from the adapter's cursor at the list position and stores its column
	 * and _ID in the fields onTimeSet uses. It shows the picker under the tag dialog, which
	 * onCreate looks up after recreation. For example, a rest click on the row with number_rounds
	 * 2 sets columnName to rest_time and titles the dialog Rest after round 2.
	 */
	private void showEditDialog(boolean round, int position) {
		// DialogFragment.show() will take care of adding the fragment
		// in a transaction.  We also want to remove any currently showing
		// dialog, so make our own transaction and take care of that here.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);


		RoundsCursorAdapter adapter = (RoundsCursorAdapter) roundsList.getAdapter();
		Cursor cursor = adapter.getCursor();
		cursor.moveToPosition(position);
		columnName = round ? "round_time" : "rest_time";
		int roundTime = cursor.getInt(cursor.getColumnIndex(columnName));
		int numberRound = cursor.getInt(cursor.getColumnIndex("number_rounds"));
		roundId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));

		String title = round ? String.format("Round %d", numberRound) :
					"Rest after round " + numberRound;
		TimePickerFragment timePickerFragment = TimePickerFragment.newInstance(title, roundTime, this);
		timePickerFragment.show(ft, "dialog");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();

		return super.onOptionsItemSelected(item);
	}
}
