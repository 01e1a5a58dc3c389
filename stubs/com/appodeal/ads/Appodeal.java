/*
 * Stand-in for the Appodeal ads SDK, which no registry here serves: it takes the calls the app
 * makes and serves no ad, ever.
 */
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.utils.Log;

public class Appodeal {

	public static void disableNetwork(Context context, String network) {
	}

	public static void disableLocationPermissionCheck() {
	}

	public static void setLogLevel(Log.LogLevel level) {
	}

	public static void setBannerViewId(int viewId) {
	}

	/**
	 * Does nothing in this stub, unlike Appodeal, which starts the SDK and loads the given ad
	 * types.
	 */
	public static void initialize(Activity activity, String appKey, int adTypes) {
	}

	public static void set728x90Banners(boolean enabled) {
	}

	public static void setBannerCallbacks(BannerCallbacks callbacks) {
	}

	/**
	 * No ad is served.
	 */
	public static boolean show(Activity activity, int adTypes) {
		return false;
	}

	public static void onResume(Activity activity, int adTypes) {
	}
}
