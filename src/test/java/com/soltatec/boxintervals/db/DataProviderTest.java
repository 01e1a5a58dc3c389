package com.soltatec.boxintervals.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.soltatec.boxintervals.FreshApp;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

public class DataProviderTest extends FreshApp {

	@Test
	public void seededSessionsComeBack() {
		Cursor cursor = app.getContentResolver().query(DataContract.SessionUri.getUri(), null, null, null, null);
		assertEquals(3, cursor.getCount());
		cursor.moveToFirst();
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
		addRound(3, 1, 300, 60);
		String[] session2 = { "2" };

		ContentValues values = new ContentValues();
		values.put("rest_time", 45);
		assertEquals(2, app.getContentResolver().update(DataContract.RoundUri.getUri(), values, "session_id = ?", session2));
		Cursor cursor = rounds(2);
		cursor.moveToLast();
		assertEquals(45, cursor.getInt(cursor.getColumnIndexOrThrow("rest_time")));

		assertEquals(2, app.getContentResolver().delete(DataContract.RoundUri.getUri(), "session_id = ?", session2));
		assertEquals(0, rounds(2).getCount());
		assertEquals(1, rounds(3).getCount());
	}

	@Test
	public void insertGivesTheNewRowsUri() {
		ContentValues values = new ContentValues();
		values.put("session_id", 1);
		values.put("number_rounds", 1);
		values.put("round_time", 60);
		values.put("rest_time", 30);
		Uri uri = app.getContentResolver().insert(DataContract.RoundUri.getUri(), values);
		assertNotNull(uri);
		Cursor cursor = rounds(1);
		cursor.moveToFirst();
		assertEquals(uri.getLastPathSegment(), cursor.getString(cursor.getColumnIndexOrThrow("_id")));
	}

	@Test
	public void unknownUrisAreRefused() {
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
