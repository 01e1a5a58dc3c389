/*
 * Stand-in for Firebase Remote Config, which no registry here serves: there is no server, so it
 * serves the defaults it is given, and a fetch completes with nothing new.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.soltatec.boxintervals.ContextHolder;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {

	private static FirebaseRemoteConfig instance;
	private final Map<String, String> defaults = new HashMap<>();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null) {
			instance = new FirebaseRemoteConfig();
		}
		return instance;
	}

	/**
	 * Reads a defaults XML resource: entry elements, each with a key and a value.
	 */
	public void setDefaults(int resourceId) {
		Map<String, Object> values = new HashMap<>();
		try (XmlResourceParser parser = ContextHolder.getInstance().getResources().getXml(resourceId)) {
			String key = null;
			String text = "";
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					text = "";
				} else if (event == XmlPullParser.TEXT) {
					text = parser.getText().trim();
				} else if (event == XmlPullParser.END_TAG && "key".equals(parser.getName())) {
					key = text;
				} else if (event == XmlPullParser.END_TAG && "value".equals(parser.getName())) {
					values.put(key, text);
				}
			}
		} catch (Exception e) {
			// A parse error throws in this stub, whereas Firebase logs it and keeps the entries it
			// read.
			throw new IllegalArgumentException("Unreadable defaults resource " + resourceId, e);
		}
		setDefaults(values);
	}

	/**
	 * Replaces the defaults, as the real one does.
	 */
	public synchronized void setDefaults(Map<String, Object> values) {
		defaults.clear();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
	}

	/**
	 * The expiration is ignored in this stub; Firebase skips the fetch while its cached values are
	 * younger than it.
	 */
	public Task<Void> fetch(long cacheExpirationSeconds) {
		return Tasks.forResult(null);
	}

	/**
	 * Nothing was fetched, so nothing is activated.
	 */
	public boolean activateFetched() {
		return false;
	}

	public synchronized String getString(String key) {
		return defaults.containsKey(key) ? defaults.get(key) : "";
	}

	public synchronized long getLong(String key) {
		try {
			return Long.parseLong(getString(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
