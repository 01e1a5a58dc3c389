/*
 * Serves a content provider's calls for one table by passing them straight to the given
 * SQLiteDatabase. The uri and uri code never affect which rows are touched; the uri is used only
 * for notifications. Successful inserts, and every update and delete, notify the uri the call came
 * in on.
 */
package com.soltatec.boxintervals.db.table;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.soltatec.boxintervals.ContextHolder;
import com.soltatec.boxintervals.db.TableHandler;

/**
 * One SQLite table served under one provider path. Changes notify the uri, so cursors queried
 * from it (loaders, lists) refresh.
 */
public class SqliteContentTable implements TableHandler {

	private final SQLiteDatabase db;
	private final String table;
	private final String path;
	private final String mimeType;

	public SqliteContentTable(SQLiteDatabase db, String table, String path, String mimeType) {
		this.db = db;
		this.table = table;
		this.path = path;
		this.mimeType = mimeType;
	}

	private ContentResolver resolver() {
		return ContextHolder.getInstance().getContentResolver();
	}

	@Override
	public Cursor query(Uri uri, int uriCode, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the request's uri, so a notifyChange on that uri from the write
		// methods below marks this cursor's data as changed.
		cursor.setNotificationUri(resolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, int uriCode, ContentValues values) {
		long id = db.insert(table, null, values);
		// SQLiteDatabase.insert returns -1 when the row was not stored; in that case nothing is
		// notified and the caller gets null instead of a row uri.
		if (id == -1) {
			return null;
		}
		resolver().notifyChange(uri, null);
		// The result is the request uri with the row id appended: id 5 adds "/5".
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public String getType(Uri uri, int uriCode) {
		return mimeType;
	}

	@Override
	public int delete(Uri uri, int uriCode, String selection, String[] selectionArgs) {
		int count = db.delete(table, selection, selectionArgs);
		// Notifies even when count is 0, so listeners may refresh when nothing changed.
		resolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String[] getPaths() {
		return new String[] { path };
	}

	@Override
	public int update(Uri uri, int uriCode, ContentValues values, String selection, String[] selectionArgs) {
		int count = db.update(table, values, selection, selectionArgs);
		resolver().notifyChange(uri, null);
		return count;
	}
}
