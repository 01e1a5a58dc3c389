/*
 * Tests the content provider directly through the application's ContentResolver. It covers the
 * three seeded sessions and their MIME type, the insert, update and delete of per-round rows
 * selected by session, and the refusal of URIs the provider does not match. Round rows for
 * sessions 2 and 3 are kept apart so each bulk update or delete can be shown to touch only the
 * selected session.
 */
package com.soltatec.boxintervals.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.soltatec.boxintervals.FreshApp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DataProviderTest extends FreshApp {

	@Test
	public void seededSessionsComeBack() {
		Cursor cursor = app.getContentResolver().query(DataContract.SessionUri.getUri(), null, null, null, null);
		assertEquals(3, cursor.getCount());
		cursor.moveToFirst();
		// The first seed has id 1 and is classic boxing, with 12 rounds of 180 seconds, and mma
		// comes last.
		assertEquals(1, cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
		assertEquals("classic boxing", cursor.getString(cursor.getColumnIndexOrThrow("session_name")));
		assertEquals(12, cursor.getInt(cursor.getColumnIndexOrThrow("number_rounds")));
		assertEquals(180, cursor.getInt(cursor.getColumnIndexOrThrow("round_time")));
		cursor.moveToLast();
		assertEquals("mma", cursor.getString(cursor.getColumnIndexOrThrow("session_name")));
		assertEquals("vnd.android.cursor.dir/vnd.com.soltatec.boxintervals.session",
				app.getContentResolver().getType(DataContract.SessionUri.getUri()));
	}

	@Test
	public void roundRowsAreInsertedUpdatedAndDeletedBySession() {
		addRound(2, 1, 120, 60);
		addRound(2, 2, 120, 60);
		ContentValues row = new ContentValues();
		row.put("session_id", 3);
		row.put("number_rounds", 1);
		row.put("round_time", 300);
		row.put("rest_time", 60);
		Uri uri = app.getContentResolver().insert(DataContract.RoundUri.getUri(), row);
		Cursor inserted = rounds(3);
		inserted.moveToFirst();
		// The returned URI ends in the new row's id, which must match the _id the query reads
		// back.
		assertEquals(uri.getLastPathSegment(), inserted.getString(inserted.getColumnIndexOrThrow("_id")));
		String[] session2 = { "2" };

		ContentValues values = new ContentValues();
		values.put("rest_time", 45);
		// The selection binds 2 as its argument, so both rows of session 2 change and the count
		// returned is 2.
		assertEquals(2, app.getContentResolver().update(DataContract.RoundUri.getUri(), values, "session_id = ?", session2));
		Cursor cursor = rounds(2);
		cursor.moveToLast();
		assertEquals(45, cursor.getInt(cursor.getColumnIndexOrThrow("rest_time")));

		assertEquals(2, app.getContentResolver().delete(DataContract.RoundUri.getUri(), "session_id = ?", session2));
		assertEquals(0, rounds(2).getCount());
		// Session 3's row survives the delete, which shows that the selection limits it.
		assertEquals(1, rounds(3).getCount());
	}

	@Test
	public void unknownUrisAreRefused() {
		// This path matches nothing the provider knows, so query and delete must each throw
		// IllegalArgumentException, and reaching fail means the call went through.
		Uri unknown = Uri.parse("content://com.soltatec.boxintervals/profile");
		try {
			app.getContentResolver().query(unknown, null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		try {
			app.getContentResolver().delete(unknown, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
