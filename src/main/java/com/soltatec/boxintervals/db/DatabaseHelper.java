package com.soltatec.boxintervals.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "mall.db";
	/**
	 * Raising this calls onUpgrade with the old version on existing installs.
	 */
	private static final int DB_VERSION = 2;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// session_name is UNIQUE, so a second insert with an existing name fails.
		String sessionQuery = "create table Sessions" + "(_id INTEGER NOT NULL,"
				+ "session_name TEXT NOT NULL UNIQUE," + "number_rounds INTEGER NOT NULL,"
				+ "round_time INTEGER NOT NULL," + "rest_time INTEGER NOT NULL,"
				+ "warning_time INTEGER NOT NULL," + "alert_period INTEGER NOT NULL,"
				+ "start_working_time INTEGER NOT NULL," + "end_working_time INTEGER NOT NULL,"
				+ " PRIMARY KEY(_id));";
		db.execSQL(sessionQuery);

		// This Rounds DDL must stay identical to the one in onUpgrade, so fresh and upgraded
		// installs end with the same schema.
		String rounds = "create table Rounds" + "(_id INTEGER NOT NULL," + "session_id INTEGER NOT NULL,"
				+ "number_rounds INTEGER NOT NULL," + "round_time INTEGER NOT NULL," + "rest_time INTEGER NOT NULL,"
				+ " PRIMARY KEY(_id));";
		db.execSQL(rounds);

		// Default sessions seeded only on first creation; upgraded databases do not receive them.
		ContentValues cValues = new ContentValues();
		cValues.put("session_name", "classic boxing");
		cValues.put("number_rounds", 12);
		// 3 * 60 = 180, stored the same way as rest_time (60) and warning_time (10).
		cValues.put("round_time", 3 * 60);
		cValues.put("rest_time", 60);
		cValues.put("warning_time", 10);
		cValues.put("alert_period", 0);
		cValues.put("start_working_time", 5);
		cValues.put("end_working_time", 1);

		long rowID = db.insert("Sessions", null, cValues);
		Log.d("myTag", "row inserted, ID = " + rowID);

		ContentValues cValues2 = new ContentValues();
		cValues2.put("session_name", "amateur boxing");
		cValues2.put("number_rounds", 4);
		cValues2.put("round_time", 2 * 60);
		cValues2.put("rest_time", 60);
		cValues2.put("warning_time", 10);
		cValues2.put("alert_period", 0);
		cValues2.put("start_working_time", 5);
		cValues2.put("end_working_time", 1);
		db.insert("Sessions", null, cValues2);

		ContentValues cValues3 = new ContentValues();
		cValues3.put("session_name", "mma");
		cValues3.put("number_rounds", 5);
		cValues3.put("round_time", 5 * 60);
		cValues3.put("rest_time", 60);
		cValues3.put("warning_time", 10);
		cValues3.put("alert_period", 0);
		cValues3.put("start_working_time", 5);
		cValues3.put("end_working_time", 1);
		db.insert("Sessions", null, cValues3);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Cases have no break. Steps for later versions should follow case 1 so an old database
		// falls through every migration in order.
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
