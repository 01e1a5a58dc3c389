/*
 * Stand-in for Google Analytics (see GoogleAnalytics): a tracker whose hits stay in memory.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private final Map<String, String> fields = new HashMap<>();
	private final List<Map<String, String>> hits = new ArrayList<>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	/**
	 * Ignored in this stub, unlike Google Analytics, which then reports uncaught exceptions as
	 * hits.
	 */
	public void enableExceptionReporting(boolean enable) {
	}

	public void setScreenName(String screenName) {
		fields.put("&cd", screenName);
	}

	/**
	 * Keeps the hit, with the tracker's own fields, instead of sending it.
	 */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(fields);
		hit.putAll(params);
		hits.add(hit);
	}
}
