/*
 * Creates and upgrades the app's SQLite file. A fresh install gets the Sessions and Rounds tables
 * plus three preset sessions, while an upgrade from version 1 only adds Rounds. The Rounds DDL
 * appears in both onCreate and onUpgrade, so a column change must be made in both places.
 */
package com.soltatec.boxintervals.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "mall.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old number on existing installs;
	 * fresh installs go straight to onCreate.
	 */
	private static final int DB_VERSION = 2;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// session_name is UNIQUE, so a second row with the same name makes db.insert fail and
		// return -1.
		String sessionQuery = "create table Sessions" + "(_id INTEGER NOT NULL,"
				+ "session_name TEXT NOT NULL UNIQUE," + "number_rounds INTEGER NOT NULL,"
				+ "round_time INTEGER NOT NULL," + "rest_time INTEGER NOT NULL,"
				+ "warning_time INTEGER NOT NULL," + "alert_period INTEGER NOT NULL,"
				+ "start_working_time INTEGER NOT NULL," + "end_working_time INTEGER NOT NULL,"
				+ " PRIMARY KEY(_id));";
		db.execSQL(sessionQuery);

		String rounds = "create table Rounds" + "(_id INTEGER NOT NULL," + "session_id INTEGER NOT NULL,"
				+ "number_rounds INTEGER NOT NULL," + "round_time INTEGER NOT NULL," + "rest_time INTEGER NOT NULL,"
				+ " PRIMARY KEY(_id));";
		db.execSQL(rounds);

		ContentValues classicValues = new ContentValues();
		classicValues.put("session_name", "classic boxing");
		classicValues.put("number_rounds", 12);
		// Durations are stored as whole numbers, written here as minutes times 60: 3 * 60 = 180.
		classicValues.put("round_time", 3 * 60);
		classicValues.put("rest_time", 60);
		classicValues.put("warning_time", 10);
		classicValues.put("alert_period", 0);
		classicValues.put("start_working_time", 5);
		classicValues.put("end_working_time", 1);

		// The returned row ID is only logged; the two inserts that follow discard theirs.
		long rowID = db.insert("Sessions", null, classicValues);
		Log.d("myTag", "row inserted, ID = " + rowID);

		ContentValues amateurValues = new ContentValues();
		amateurValues.put("session_name", "amateur boxing");
		amateurValues.put("number_rounds", 4);
		amateurValues.put("round_time", 2 * 60);
		amateurValues.put("rest_time", 60);
		amateurValues.put("warning_time", 10);
		amateurValues.put("alert_period", 0);
		amateurValues.put("start_working_time", 5);
		amateurValues.put("end_working_time", 1);
		db.insert("Sessions", null, amateurValues);

		ContentValues mmaValues = new ContentValues();
		mmaValues.put("session_name", "mma");
		mmaValues.put("number_rounds", 5);
		mmaValues.put("round_time", 5 * 60);
		mmaValues.put("rest_time", 60);
		mmaValues.put("warning_time", 10);
		mmaValues.put("alert_period", 0);
		mmaValues.put("start_working_time", 5);
		mmaValues.put("end_working_time", 1);
		db.insert("Sessions", null, mmaValues);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases are keyed on oldVersion and have no break, so steps for later versions would go
		// below case 1, letting a version-1 database pass through all of them. Existing Sessions
		// rows are kept, and no presets are added.
		switch (oldVersion) {
			case 1:

				String rounds = "create table Rounds" + "(_id INTEGER NOT NULL,"
						+ "session_id INTEGER NOT NULL," + "number_rounds INTEGER NOT NULL,"
						+ "round_time INTEGER NOT NULL," + "rest_time INTEGER NOT NULL,"
						+ " PRIMARY KEY(_id));";
				db.execSQL(rounds);
		}
	}
}
