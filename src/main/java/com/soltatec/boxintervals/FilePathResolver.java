/*
 * Turns a picked file's uri into a file system path, so the file can be loaded directly.
 */
package com.soltatec.boxintervals;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FilePathResolver {

	/**
	 * The file path of a picked file: a file uri's own path, or the data column that the content
	 * resolver gives for a content uri (the uri's path when it gives none).
	 */
	public static String getPath(Context context, Uri uri) {
		// Only the DATA column is projected, so column 0 is that column; finally closes the cursor
		// on every way out, including the early return.
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst() && cursor.getString(0) != null) {
						return cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return uri.getPath();
	}
}
