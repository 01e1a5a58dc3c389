/*
 * Stand-in for Firebase, which no registry here serves: the app object that initializeApp makes.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

	private static FirebaseApp instance;

	private FirebaseApp() {
	}

	/**
	 * Never null in this stub, unlike Firebase when it finds no options.
	 */
	public static synchronized FirebaseApp initializeApp(Context context) {
		if (instance == null) {
			instance = new FirebaseApp();
		}
		return instance;
	}
}
