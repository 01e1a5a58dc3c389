/*
 * Stand-in for the Appodeal ads SDK (see Appodeal): the banner callbacks the app implements.
 */
package com.appodeal.ads;

public interface BannerCallbacks {
	void onBannerLoaded(int height, boolean isPrecache);

	void onBannerFailedToLoad();

	void onBannerShown();

	void onBannerClicked();
}
