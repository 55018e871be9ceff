package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, which no registry here serves: hands out trackers that keep
 * what they are given. Nothing goes to a network.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance_;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance_ == null) {
			instance_ = new GoogleAnalytics();
		}
		return instance_;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
