/*
 * Application subclass that runs once per process before any activity or service starts. It
 * records itself in a static field, registers the low-importance notification channel that the
 * timer service's foreground notification uses, and installs the default EventBus that the service
 * posts its events through. Analytics trackers are made lazily, one per TrackerId, and cached in a
 * map guarded by getTracker's lock; sendScreenName reaches them through the activity's Application
 * object.
 */
package com.soltatec.boxintervals;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class ContextHolder extends MultiDexApplication{

	private static ContextHolder instance;
	HashMap<TrackerId, Tracker> trackers = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getInstance returns this object to code that runs after application start;
		// the field is null before onCreate.
		instance = this;
		// Channels exist only on Android 8.0 and later; creating a channel whose id already exists
		// updates it instead of adding a second one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			String channelId = "boxing_timer_channel";

			NotificationChannel workChannel = new NotificationChannel(channelId,
					getString(R.string.notif_channel_name),NotificationManager.IMPORTANCE_LOW);
			String workDescription = getString(R.string.notif_channel_description);
			workChannel.setDescription(workDescription);
			notificationManager.createNotificationChannel(workChannel);

		}

		// configure and install the default event bus
		EventBus
				.builder()
				.logNoSubscriberMessages(false)
				.sendNoSubscriberEvent(false)
				.installDefaultEventBus();
	}


	public static ContextHolder getInstance() {
		return instance;
	}

	public enum TrackerId {
		APP_TRACKER, // Tracker used only in this app.
	}

	/**
	 * Builds each tracker on first request, turns on uncaught-exception reporting for it, and
	 * returns the cached one after that; synchronized so two threads cannot both create a tracker
	 * for the same id.
	 */
	public synchronized Tracker getTracker(TrackerId trackerId) {
		if (!trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			if (trackerId == TrackerId.APP_TRACKER) {
				t = analytics.newTracker("YOUR_ANALYTICS_TRACKING_ID");
			} else {
				t = analytics.newTracker("YOUR_ANALYTICS_TRACKING_ID");
			}
			t.enableExceptionReporting(true);
			trackers.put(trackerId, t);

		}
		return trackers.get(trackerId);
	}

	public static void sendScreenName(Activity activity, String name) {
		Tracker t = ((ContextHolder) activity.getApplication())
				.getTracker(ContextHolder.TrackerId.APP_TRACKER);
		t.setScreenName(name);
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public FirebaseRemoteConfig getRemoteConfig() {
		return FirebaseRemoteConfig.getInstance();
	}

}
