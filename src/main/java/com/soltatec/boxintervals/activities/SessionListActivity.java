/*
 * Lists all stored sessions and lets the user choose the one in use, create one or delete one. A
 * CursorLoader over the session table feeds SessionCursorAdapter. The adapter fills each row with
 * the name, round count and times, and tags the row view with its session id. Clicking a row
 * stores that id as the current session in AppPreferences and restarts the loader so the marker
 * moves. A long press asks for confirmation, then deletes the session and its round rows unless it
 * is the one in use. The button opens NewProfileDialogFragment, which inserts a session with
 * default values, selects it and reloads the list.
 */
package com.soltatec.boxintervals.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.appodeal.ads.Appodeal;
import com.soltatec.boxintervals.ContextHolder;
import com.soltatec.boxintervals.R;
import com.soltatec.boxintervals.AppPreferences;
import com.soltatec.boxintervals.TimeUtils;
import com.soltatec.boxintervals.db.DataContract;
import com.mobeta.android.dslv.DragSortCursorAdapter;
import com.mobeta.android.dslv.DragSortListView;

public class SessionListActivity
		extends AppCompatActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	private DragSortListView sessionList;
	private SessionCursorAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_session_list);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_white_arrow_back);

		sessionList = (DragSortListView) findViewById(R.id.lvSessions);
		Button newProfile = (Button) findViewById(R.id.bNewProfile);
		newProfile.setOnClickListener(this);

		Cursor cursor = getContentResolver().query(DataContract.SessionUri.getUri(), null, null, null, null);
		// The adapter starts with a direct query of all sessions, so the list has rows before the
		// loader delivers its own cursor through onLoadFinished.
		adapter = new SessionCursorAdapter(SessionListActivity.this, cursor, true);

		sessionList.setOnItemLongClickListener(new DeleteSessionListener());
		sessionList.setAdapter(adapter);

		// Loader id 0 is the one every restartLoader call in this class restarts.
		getSupportLoaderManager().initLoader(0, null, this);

		TimeUtils.configureActivity(this);
		Appodeal.show(this, 64);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Appodeal.onResume(this, 4);
		ContextHolder.sendScreenName(
				this,
				"BoxingTimerFree " + SessionListActivity.class.getSimpleName()
		);
	}

	@Override
	public void onClick(View v) {
		// Any dialog already shown under the tag dialog is removed in the same transaction that
		// shows the new one, so at most one profile dialog is open. The transaction goes on the
		// back stack.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);
		NewProfileDialogFragment newFragment = new NewProfileDialogFragment();
		newFragment.show(ft, "dialog");
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(
				this,
				DataContract.SessionUri.getUri(),
				null,
				null,
				null,
				null
		);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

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
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		onBackPressed();

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Caches a row's child views. bind stores the holder under the session_item_view_holder tag
	 * key, which leaves the plain tag free for the session id set in bindView.
	 */
	private static final class SessionViewHolder {
		public TextView title;
		public TextView description;
		public ImageView dragHandle;

		public static SessionViewHolder bind(View item) {
			SessionViewHolder holder = new SessionViewHolder();
			holder.title = (TextView) item.findViewById(R.id.tvTitle);
			holder.description = (TextView) item.findViewById(R.id.tvDescription);
			holder.dragHandle = (ImageView) item.findViewById(R.id.drag_handle);
			item.setTag(R.id.session_item_view_holder, holder);
			return holder;
		}
	}

	private class DeleteSessionListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
			new AlertDialog.Builder(SessionListActivity.this)
					.setTitle(R.string.delete_profile)
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})

					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Cursor allSessionCursor = getContentResolver()
								.query(DataContract.SessionUri.getUri(), null, null, null, null);
							allSessionCursor.moveToPosition(position);
							final int deletedId = allSessionCursor.getInt(allSessionCursor.getColumnIndex(BaseColumns._ID));
							allSessionCursor.close();
							// The session in use must not be deleted
							if (deletedId == AppPreferences.getInstance().getSession()) {
								Toast.makeText(SessionListActivity.this, R.string.this_profile_use_now, Toast.LENGTH_LONG).show();
							} else {
								getContentResolver().delete(
										DataContract.SessionUri.getUri(),
										BaseColumns._ID + " = ?",
										new String[]{String.valueOf(deletedId)}
								);
								getContentResolver().delete(DataContract.RoundUri.getUri(),
										"session_id = ?", new String[]{String.valueOf(deletedId)});
								getSupportLoaderManager().restartLoader(0, null, SessionListActivity.this);
							}
						}
					}).create().show();

			// Returning true marks the long press as handled.
			return true;
		}
	}

	/**
	 * Cursor adapter for the drag-sort list. Each row view handles its own click, switching the
	 * current session.
	 */
	private class SessionCursorAdapter
			extends DragSortCursorAdapter
			implements View.OnClickListener, AdapterView.OnItemClickListener{
		private LayoutInflater inflater;

		public SessionCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Every new row view is its own click target, handled by onClick below, and is made
			// long-clickable.
			View root = inflater.inflate(R.layout.session_list_item, parent, false);
			root.setOnClickListener(this);
			root.setLongClickable(true);
			SessionViewHolder.bind(root);
			return root;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			SessionViewHolder holder = (SessionViewHolder) view.getTag(R.id.session_item_view_holder);

			holder.title.setText(cursor.getString(cursor.getColumnIndex("session_name")));

			int numberRounds = Integer.parseInt(cursor.getString(cursor.getColumnIndex("number_rounds")));
			// For example, 4 rounds with round_time 180 and rest_time 60 give the rounds_number
			// plural for 4, followed by round_time_and_rest filled with both times as
			// TimeUtils.formatTime renders them.
			int roundTime = Integer.parseInt(cursor.getString(cursor.getColumnIndex("round_time")));
			int restTime = Integer.parseInt(cursor.getString(cursor.getColumnIndex("rest_time")));
			Resources resources = getResources();
			String roundsText = resources.getQuantityString(R.plurals.rounds_number, numberRounds, numberRounds);
			String timeText = String.format(resources.getString(R.string.round_time_and_rest),
					TimeUtils.formatTime(roundTime), TimeUtils.formatTime(restTime));

			holder.description.setText(roundsText + " " + timeText);

			int sessionId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
			// The plain tag holds the session id that onClick reads back.
			view.setTag(sessionId);

			// Only the session in use shows the marker
			if (sessionId == AppPreferences.getInstance().getSession()) {
				holder.dragHandle.setVisibility(View.VISIBLE);
			} else {
				holder.dragHandle.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reads the _ID of the session row at the clicked position and stores it as the
			// current session, without reloading the list.
			Cursor allSessionCursor = (Cursor) sessionList.getItemAtPosition(position);
			int sessionId = allSessionCursor.getInt(allSessionCursor.getColumnIndex(BaseColumns._ID));
			AppPreferences.getInstance().setSession(sessionId);
		}

		@Override
		public void onClick(View v) {
			// Only a change of session writes the preference and reloads, so every row rebinds and
			// the marker moves to the chosen row.
			int sessionId = (Integer) v.getTag();
			if (sessionId != AppPreferences.getInstance().getSession()) {
				AppPreferences.getInstance().setSession(sessionId);
				getSupportLoaderManager().restartLoader(0, null, SessionListActivity.this);
			}
		}
	}

	/**
	 * Frameless dialog for naming a new profile. It keeps the hosting SessionListActivity from
	 * onAttach to insert the row and restart that activity's loader.
	 */
	public static class NewProfileDialogFragment extends DialogFragment {
		private SessionListActivity activity;

		public NewProfileDialogFragment() {
			setStyle(STYLE_NO_FRAME, getTheme());
		}

		@Override
		public void onAttach(Activity new_activity) {
			// Only a SessionListActivity host is stored in activity.
			if (new_activity instanceof SessionListActivity) {
				activity = (SessionListActivity) new_activity;
			}
			super.onAttach(new_activity);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_dialog_new_profile, null);

			final EditText profileName = (EditText) rootView.findViewById(R.id.etProfileName);

			TextView rateFullVersion = (TextView) rootView.findViewById(R.id.tvRate);

			// Dims the screen behind the dialog to 0.8.
			getDialog().getWindow().getAttributes().dimAmount = 0.8f;
			getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);


			View create = rootView.findViewById(R.id.bCreateNew);
			create.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String name = profileName.getText().toString();

					// A name of zero length shows a toast and leaves the dialog open. Any other
					// text creates the profile.
					if (!name.equalsIgnoreCase("")) {
						ContentValues newProfileValues = new ContentValues();
						newProfileValues.put("session_name", name);
						// A new profile starts with 4 rounds, round_time 3 * 60 = 180 and
						// rest_time 1 * 60 = 60. The other four columns take the fixed values
						// below.
						newProfileValues.put("number_rounds", 4);
						newProfileValues.put("round_time", 3 * 60);
						newProfileValues.put("rest_time", 1 * 60);

						newProfileValues.put("warning_time", 10);
						newProfileValues.put("alert_period", 0);
						newProfileValues.put("start_working_time", 5);
						newProfileValues.put("end_working_time", 1);

						activity.getContentResolver().insert(DataContract.SessionUri.getUri(), newProfileValues);
						Cursor allSessionCursor = activity.getContentResolver().query(
								DataContract.SessionUri.getUri(),
								null,
								null,
								null,
								null
						);
						// The newly inserted session is the last row
						allSessionCursor.moveToLast();
						final int newId = allSessionCursor.getInt(allSessionCursor.getColumnIndex(BaseColumns._ID));
						allSessionCursor.close();
						// The new session becomes the one in use, so after the reload its row
						// shows the marker.
						AppPreferences.getInstance().setSession(newId);

						activity.getSupportLoaderManager().restartLoader(0, null, activity);

						getDialog().dismiss();
					} else {
						Toast.makeText(getActivity(), R.string.new_dialog_empty_name, Toast.LENGTH_LONG).show();
					}
				}
			});

			return rootView;
		}
	}
}
