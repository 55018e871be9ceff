package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Firebase message: its data payload is the bundle's string entries.
 */
public class RemoteMessage {
	private final Bundle bundle_;

	public RemoteMessage(Bundle bundle) {
		bundle_ = bundle;
	}

	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<String, String>();
		for (String key : bundle_.keySet()) {
			Object value = bundle_.get(key);
			if (value instanceof String) {
				data.put(key, (String) value);
			}
		}
		return data;
	}
}
