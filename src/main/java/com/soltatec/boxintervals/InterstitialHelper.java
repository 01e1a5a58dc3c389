/*
 * Lazily created process-wide singleton that only logs when it is created and when preload is
 * called; preload clears the loaded flag that show checks.
 */
package com.soltatec.boxintervals;

import android.app.Activity;
import android.util.Log;

public class InterstitialHelper {

	private static InterstitialHelper instance;
	private boolean loaded;

	public static InterstitialHelper getInstance(Activity act) {
		if (null == instance) {
			instance = new InterstitialHelper(act);
		}
		return instance;
	}

	private InterstitialHelper(Activity act) {
		Log.d("myTag", "Interstitial createInterstitialAd");
	}

	public void preload() {
		Log.d("myTag", "Interstitial preloadInterstitialAd");
		loaded = false;

	}

	public void show() {
		if (loaded) {
		}
	}

}
