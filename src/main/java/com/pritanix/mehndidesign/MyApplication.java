/*
 * Builds an analytics Tracker the first time each TrackerName is asked for and returns that same
 * instance afterwards. The method is synchronized, so concurrent first calls still share one
 * Tracker.
 */
package com.pritanix.mehndidesign;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: it keeps one analytics Tracker per TrackerName.
 */
public class MyApplication extends Application {

	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

	public enum TrackerName {
		APP_TRACKER
	}

	private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	public synchronized Tracker getTracker(TrackerName trackerId) {
		// The first request for a name creates its Tracker with PROPERTY_ID, and later requests
		// return the cached one.
		if (!mTrackers.containsKey(trackerId))
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(PROPERTY_ID));
		return mTrackers.get(trackerId);
	}
}
