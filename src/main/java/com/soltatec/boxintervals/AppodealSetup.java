/*
 * Sets up the Appodeal ad SDK for one activity: one network and the location permission check are
 * turned off, debug logging is on, banners are bound to the appodealBannerView view, the SDK is
 * initialized, 728x90 banners are enabled and banner events are logged.
 */
package com.soltatec.boxintervals;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.BannerCallbacks;
import com.appodeal.ads.utils.Log;

public class AppodealSetup {
	public static void init(Activity activity) {
		Appodeal.disableNetwork(activity.getApplicationContext(), "facebook");
		Appodeal.disableLocationPermissionCheck();
		Appodeal.setLogLevel(Log.LogLevel.debug);
		Appodeal.setBannerViewId(R.id.appodealBannerView);
		Appodeal.initialize(activity, "YOUR_APPODEAL_APP_KEY",
				4);
		Appodeal.set728x90Banners(true);
		// Each callback only writes a debug line under the tag myTag.
		Appodeal.setBannerCallbacks(new BannerCallbacks() {
			@Override
			public void onBannerLoaded(int height, boolean isPrecache) {
				android.util.Log.d("myTag", "onBannerLoaded height " + height);
			}

			@Override
			public void onBannerFailedToLoad() {
				android.util.Log.d("myTag", "onBannerFailedToLoad");
			}

			@Override
			public void onBannerShown() {
				android.util.Log.d("myTag", "onBannerShown");
			}

			@Override
			public void onBannerClicked() {
				android.util.Log.d("myTag", "onBannerClicked");
			}


		});

		
	}
}
