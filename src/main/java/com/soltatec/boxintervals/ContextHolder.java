package com.soltatec.boxintervals;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import java.util.HashMap;

/**
 * sendScreenName casts the activity's application to this class, so this class must be the app's
 * application class or that cast throws.
 */
public class ContextHolder extends android.support.multidex.MultiDexApplication{

	private static ContextHolder instance;
	HashMap<TrackerId, com.google.android.gms.analytics.Tracker> trackers = new HashMap<>();

	@Override
	public void onCreate() {
		super.onCreate();
		// getInstance returns null until this line has run.
		instance = this;
		// Notification channels exist only from API 26. The id must stay equal to the one
		// TimerService.buildNotification uses.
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
		org.greenrobot.eventbus.EventBus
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
	 * Trackers are created lazily and cached per id. The method is synchronized so two threads
	 * can't build two trackers for the same id.
	 */
	public synchronized com.google.android.gms.analytics.Tracker getTracker(TrackerId trackerId) {
		if (!trackers.containsKey(trackerId)) {
			com.google.android.gms.analytics.GoogleAnalytics analytics = com.google.android.gms.analytics.GoogleAnalytics.getInstance(this);
			com.google.android.gms.analytics.Tracker t;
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
		com.google.android.gms.analytics.Tracker t = ((ContextHolder) activity.getApplication())
				.getTracker(ContextHolder.TrackerId.APP_TRACKER);
		t.setScreenName(name);
		t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	public com.google.firebase.remoteconfig.FirebaseRemoteConfig getRemoteConfig() {
		return com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
	}

}
