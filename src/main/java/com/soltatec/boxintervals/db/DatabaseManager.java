package com.soltatec.boxintervals.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/*
 * Singleton, so only one instance of the database 
 * is opened and shared.
 */
public class DatabaseManager {

	private static final DatabaseManager INSTANCE = new DatabaseManager();
	private SQLiteDatabase database;

	private DatabaseManager() {
	}

	public static DatabaseManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Only the first call opens the database. Later calls return that same instance and ignore the
	 * Context passed.
	 */
	public SQLiteDatabase getDatabase(Context c) {
		if (database == null) {
			database = new DatabaseHelper(c).getWritableDatabase();
		}
		return database;
	}

}
