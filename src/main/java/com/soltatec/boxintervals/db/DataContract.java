/*
 * Builds content URIs for the provider's authority: a base URI, plus session and round URIs
 * appended to it anew on each call.
 */
package com.soltatec.boxintervals.db;

import android.net.Uri;

public class DataContract {

	public static final Uri CONTENT_URI = Uri.parse("content://com.soltatec.boxintervals");

	public static class SessionUri {

		public static Uri getUri() {
			return CONTENT_URI.buildUpon().appendPath("session").build();
		}
	}

	public static class RoundUri {

		public static Uri getUri() {
			return CONTENT_URI.buildUpon().appendPath("round").build();
		}
	}

}
