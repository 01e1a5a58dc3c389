/*
 * Drives the per-round customisation screen against a fresh database. Opening it for a session
 * with no per-round rows must create one row per round exactly once. Picking a rest time in the
 * wheel dialog must write that value only into the tapped round's row and show it in the list. The
 * loader fills the RecyclerView off the main thread, so each check of the list first polls until
 * the expected state appears.
 */
package com.soltatec.boxintervals.activities;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.soltatec.boxintervals.FreshApp;
import com.soltatec.boxintervals.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import kankan.wheel.widget.WheelView;

import static org.junit.Assert.assertEquals;

public class CustomizeRoundsActivityTest extends FreshApp {

	/** Opens the screen and waits for its loader, which queries on its own thread, to show the rounds. */
	private RecyclerView open(int rounds) throws InterruptedException {
		CustomizeRoundsActivity activity = Robolectric.setupActivity(CustomizeRoundsActivity.class);
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.rvRounds);
		until(() -> list.getAdapter().getItemCount() == rounds);
		// Without a measure and layout pass the RecyclerView has no child views, and the tests'
		// getChildAt calls would find nothing.
		list.measure(0, 0);
		list.layout(0, 0, 480, 1600);
		return list;
	}

	@Test
	public void firstOpenMakesOneRowPerRoundOnlyOnce() throws InterruptedException {
		int session = useNewSession("three", 3, 120, 45, 0, 0, 0);
		open(3);
		// A second open must not add rows, so the count of 3 below shows that creation happens
		// only once.
		open(3);
		Cursor rows = rounds(session);
		assertEquals(3, rows.getCount());
		// The last row carries round number 3 and the session's own values, 120 and 45, given to
		// useNewSession.
		rows.moveToLast();
		assertEquals(3, rows.getInt(rows.getColumnIndexOrThrow("number_rounds")));
		assertEquals(120, rows.getInt(rows.getColumnIndexOrThrow("round_time")));
		assertEquals(45, rows.getInt(rows.getColumnIndexOrThrow("rest_time")));
	}

	@Test
	public void aPickedTimeLandsInItsRowAndColumn() throws InterruptedException {
		int session = useNewSession("three", 3, 120, 45, 0, 0, 0);
		RecyclerView list = open(3);
		// Child 1 is the second round, which is why the dialog title says round 2 and the cursor
		// row checked below is position 1.
		list.getChildAt(1).findViewById(R.id.tvRoundRest).performClick();
		idle(100);
		View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Rest after round 2", ((TextView) picker.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(0, ((WheelView) picker.findViewById(R.id.wvMin)).getCurrentItem());
		assertEquals(45, ((WheelView) picker.findViewById(R.id.wvSec)).getCurrentItem());
		((WheelView) picker.findViewById(R.id.wvMin)).setCurrentItem(1);
		((WheelView) picker.findViewById(R.id.wvSec)).setCurrentItem(5);
		picker.findViewById(R.id.bOk).performClick();
		idle(100);

		Cursor rows = rounds(session);
		rows.moveToPosition(1);
		// The wheels set to 1 minute and 5 seconds give 1*60+5 = 65. The round time and round 1's
		// rest stay untouched.
		assertEquals(65, rows.getInt(rows.getColumnIndexOrThrow("rest_time")));
		assertEquals(120, rows.getInt(rows.getColumnIndexOrThrow("round_time")));
		rows.moveToPosition(0);
		assertEquals(45, rows.getInt(rows.getColumnIndexOrThrow("rest_time")));
		// The list redraws after the content change at some later point, so each poll lays it out
		// again until the row shows the new time.
		until(() -> {
			list.layout(0, 0, 480, 1600);
			return "Rest 01:05".equals(((TextView) list.getChildAt(1).findViewById(R.id.tvRoundRest)).getText().toString());
		});
	}
}
