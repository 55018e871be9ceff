/*
 * Hands out Google Analytics trackers by name, creating each on first request and caching it, so
 * later calls return the same tracker.
 */
package jp.co.evmeto.appcore;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application: keeps one Google Analytics tracker per name, made on first use.
 */
public class Appli extends Application {
	public enum TrackerName {
		APP_TRACKER
	}

	private static final String GA_TRACKING_ID = "YOUR_GA_TRACKING_ID";

	private final HashMap<TrackerName, Tracker> trackers_ = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so that two threads asking for a new name at the same time cannot both create
	 * and store a tracker.
	 */
	public synchronized Tracker getTracker(TrackerName name) {
		if (!trackers_.containsKey(name)) {
			trackers_.put(name, GoogleAnalytics.getInstance(this).newTracker(GA_TRACKING_ID));
		}
		return trackers_.get(name);
	}
}
