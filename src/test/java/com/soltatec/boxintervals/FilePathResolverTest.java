/*
 * Checks both ways that FilePathResolver.getPath finds a path: straight from a file uri, and from
 * the data column of a content provider registered for the test.
 */
package com.soltatec.boxintervals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class FilePathResolverTest extends FreshApp {

	/** A media provider as a file chooser's answer comes from. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Answers with whatever projection it is asked for and one row holding a fixed path,
			// so getPath's single DATA column gets exactly that value.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "/storage/emulated/0/Music/bell.mp3" });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void filesGiveTheirPathAndContentUrisTheResolversDataColumn() {
		assertEquals("/sdcard/bell.mp3", FilePathResolver.getPath(app, Uri.parse("file:///sdcard/bell.mp3")));
		// Registers the provider under the authority "media.test", which the content uri below
		// names.
		Robolectric.buildContentProvider(MediaProvider.class).create("media.test");
		assertEquals("/storage/emulated/0/Music/bell.mp3",
				FilePathResolver.getPath(app, Uri.parse("content://media.test/audio/7")));
	}
}
