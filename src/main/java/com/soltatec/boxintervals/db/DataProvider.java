/*
 * Routes each content-provider call to one of two table handlers that share the single writable
 * database from DatabaseManager. onCreate registers the handlers, then initMatcher turns each
 * handler's paths into UriMatcher codes. Each of query, getType, insert, delete and update matches
 * the URI, rejects unknown ones with IllegalArgumentException, splits the code back into table and
 * path index, and forwards the call. onCreate must run before any of them, since the matcher is
 * built there.
 */
package com.soltatec.boxintervals.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.soltatec.boxintervals.db.table.SqliteContentTable;

import java.util.ArrayList;

public class DataProvider extends ContentProvider {
	private static final String TAG = DataProvider.class.getSimpleName();
	private UriMatcher matcher;
	private final ArrayList<TableHandler> tables = new ArrayList<TableHandler>();

	@Override
	public boolean onCreate() {
		SQLiteDatabase db = DatabaseManager.getInstance().getDatabase(getContext());
		// A handler's position in the list is the table number encoded in URI codes, so adding or
		// reordering handlers shifts every code after it.
		tables.add(new SqliteContentTable(db, "Sessions", "session",
				"vnd.android.cursor.dir/vnd.com.soltatec.boxintervals.session"));

		tables.add(new SqliteContentTable(db, "Rounds", "round",
				"vnd.android.cursor.dir/vnd.com.soltatec.boxintervals.round"));

		initMatcher();
		return true;
	}

	private void initMatcher() {
		matcher = new UriMatcher(UriMatcher.NO_MATCH);
		for (int i = 0; i < tables.size(); i++) {
			String[] paths = tables.get(i).getPaths();
			for (int j = 0; j < paths.length; j++) {
				String path = paths[j];
				// The code is table index times five plus path index, so a table may list at most
				// five paths before its codes collide with the next table's; e.g. table 1, path 0
				// gives 5.
				int uriCode = i * 5 + j;
				// This authority must match the one in DataContract.CONTENT_URI, or no URI will
				// match.
				matcher.addURI("com.soltatec.boxintervals", path, uriCode);
				Log.d("myTag", "Match [" + uriCode + "] = " + path);
			}

		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int uriCode = matcher.match(uri);
		if (uriCode == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Reverses the encoding: code 6 gives table 1 (6 / 5) and path index 1 (6 % 5), and the
		// handler receives that index as its uriCode.
		int tableNum = uriCode / 5;
		int pathIndex = uriCode % 5;
		return tables.get(tableNum).query(uri, pathIndex, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		int uriCode = matcher.match(uri);
		if (uriCode == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int tableNum = uriCode / 5;
		int pathIndex = uriCode % 5;

		return tables.get(tableNum).getType(uri, pathIndex);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriCode = matcher.match(uri);
		if (uriCode == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		int tableNum = uriCode / 5;
		int pathIndex = uriCode % 5;

		return tables.get(tableNum).insert(uri, pathIndex, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriCode = matcher.match(uri);
		if (uriCode == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int tableNum = uriCode / 5;
		int pathIndex = uriCode % 5;

		return tables.get(tableNum).delete(uri, pathIndex, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int uriCode = matcher.match(uri);
		if (uriCode == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		int tableNum = uriCode / 5;
		int pathIndex = uriCode % 5;

		return tables.get(tableNum).update(uri, pathIndex, values, selection, selectionArgs);
	}
}
