/*
 * Contract each table class fulfils for DataProvider: getPaths lists the URI paths it serves, and
 * every other method receives as uriCode the index of the matched path in that array.
 */
package com.soltatec.boxintervals.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public interface TableHandler {
	public Cursor query(Uri uri, int uriCode, String[] projection, String selection, String[] selectionArgs,
			String sortOrder);

	public Uri insert(Uri uri, int uriCode, ContentValues values);

	public String getType(Uri uri, int uriCode);

	public int delete(Uri uri, int uriCode, String selection, String[] selectionArgs);

	public String[] getPaths();

	public int update(Uri uri, int uriCode, ContentValues values, String selection, String[] selectionArgs);
}
