/*
 * Exercises the session list screen against the three seeded sessions. It checks how rows describe
 * each session, which one is marked as in use, and how tapping, long-pressing and the new-session
 * dialog change both the stored sessions and the session preference. A loader fills the rows on
 * another thread, so shows polls until the list has the expected count and then lays it out. The
 * helpers read text and the marker from the row inside each item's wrapper, and sessionCount
 * queries the content provider directly so database state is checked apart from the screen.
 */
package com.soltatec.boxintervals.activities;

import android.app.AlertDialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soltatec.boxintervals.AppPreferences;
import com.soltatec.boxintervals.FreshApp;
import com.soltatec.boxintervals.R;
import com.soltatec.boxintervals.db.DataContract;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class SessionListActivityTest extends FreshApp {

	private SessionListActivity activity;
	private ListView list;

	private void open() throws InterruptedException {
		activity = Robolectric.setupActivity(SessionListActivity.class);
		list = (ListView) activity.findViewById(R.id.lvSessions);
		shows(3);
	}

	private void layout() {
		// Exact specs give the list a fixed 480 by 1600 size so that its visible rows are created
		// as children.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
	}

	/** Waits for the list's loader, which queries on its own thread, to show this many sessions. */
	private void shows(int sessions) throws InterruptedException {
		until(() -> list.getCount() == sessions);
		layout();
	}

	/** The session's own row, inside the list's drag wrapper. */
	private View row(int position) {
		return ((ViewGroup) list.getChildAt(position)).getChildAt(0);
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private boolean marked(int position) {
		// These tests take a visible drag handle as the mark of the session in use.
		return row(position).findViewById(R.id.drag_handle).getVisibility() == View.VISIBLE;
	}

	private int sessionCount() {
		Cursor cursor = app.getContentResolver().query(DataContract.SessionUri.getUri(), null, null, null, null);
		return cursor.getCount();
	}

	@Test
	public void listsTheSessionsWithTheOneInUseMarked() throws InterruptedException {
		open();
		assertEquals(3, list.getCount());
		assertEquals("classic boxing", text(0, R.id.tvTitle));
		assertEquals("12 rounds round 03:00, rest 01:00", text(0, R.id.tvDescription));
		assertEquals("amateur boxing", text(1, R.id.tvTitle));
		assertEquals("4 rounds round 02:00, rest 01:00", text(1, R.id.tvDescription));
		assertEquals(true, marked(0));
		assertEquals(false, marked(1));
	}

	@Test
	public void aTapMakesTheSessionTheOneInUse() throws InterruptedException {
		open();
		row(2).performClick();
		// Row 2 is session id 3, and the test expects it stored as soon as the click returns. The
		// row marks redraw later, hence the poll.
		assertEquals(3, AppPreferences.getInstance().getSession());
		until(() -> {
			layout();
			return marked(2) && !marked(0);
		});
	}

	private void longPressAndConfirm(int position) {
		row(position).performLongClick();
		// Confirms the delete prompt through its positive button, and idle lets the resulting work
		// run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	@Test
	public void aLongPressDeletesAnotherSession() throws InterruptedException {
		// A round row for session 2 lets the test show that deleting the session also removes its
		// per-round rows.
		addRound(2, 1, 30, 60);
		open();
		longPressAndConfirm(1);
		assertEquals(2, sessionCount());
		assertEquals(0, rounds(2).getCount());
		shows(2);
		// Once amateur boxing at position 1 is gone, the third seed, mma, moves up into that
		// position.
		assertEquals("mma", text(1, R.id.tvTitle));
	}

	@Test
	public void theSessionInUseIsNotDeleted() throws InterruptedException {
		open();
		// Position 0 is session 1, in use from the start, so the confirmed delete must keep all
		// three sessions and show a toast instead.
		longPressAndConfirm(0);
		assertEquals(3, sessionCount());
		assertEquals(activity.getString(R.string.this_profile_use_now), ShadowToast.getTextOfLatestToast());
	}

	private void createSession(String name) {
		activity.findViewById(R.id.bNewProfile).performClick();
		idle(100);
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((EditText) dialog.findViewById(R.id.etProfileName)).setText(name);
		dialog.findViewById(R.id.bCreateNew).performClick();
		idle(100);
	}

	@Test
	public void theNewDialogCreatesANamedSessionInUse() throws InterruptedException {
		open();
		createSession("sparring");
		assertEquals(4, sessionCount());
		shows(4);
		assertEquals("sparring", text(3, R.id.tvTitle));
		// The new session gets 4 rounds of 03:00 with 01:00 rest and id 4 after the three seeds,
		// and becomes the one in use.
		assertEquals("4 rounds round 03:00, rest 01:00", text(3, R.id.tvDescription));
		assertEquals(4, AppPreferences.getInstance().getSession());
		assertEquals(true, marked(3));
	}

	@Test
	public void theNewDialogRefusesAnEmptyName() throws InterruptedException {
		open();
		// An empty name must create nothing and give the reason by toast.
		createSession("");
		assertEquals(3, sessionCount());
		assertEquals(activity.getString(R.string.new_dialog_empty_name), ShadowToast.getTextOfLatestToast());
	}
}
