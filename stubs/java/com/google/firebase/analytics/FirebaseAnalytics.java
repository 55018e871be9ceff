package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics, which no registry here serves: keeps the user properties and
 * the logged events so a run can show them. Nothing goes to a network.
 */
public class FirebaseAnalytics {
	private static FirebaseAnalytics instance_;

	public final Map<String, String> userProperties = new HashMap<String, String>();
	public final List<Pair<String, Bundle>> events = new ArrayList<Pair<String, Bundle>>();

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (instance_ == null) {
			instance_ = new FirebaseAnalytics();
		}
		return instance_;
	}

	public void setUserProperty(String name, String value) {
		userProperties.put(name, value);
	}

	public void logEvent(String name, Bundle params) {
		events.add(new Pair<String, Bundle>(name, params));
	}
}
