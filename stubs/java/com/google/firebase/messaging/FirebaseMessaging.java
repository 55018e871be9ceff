package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging, which no registry here serves: keeps the subscribed
 * topics, and makes this install's device token at random once and keeps it. Nothing goes to a
 * network.
 */
public class FirebaseMessaging {
	private static FirebaseMessaging instance_;

	public final List<String> topics = new ArrayList<String>();
	private String token_;

	public static synchronized FirebaseMessaging getInstance() {
		if (instance_ == null) {
			instance_ = new FirebaseMessaging();
		}
		return instance_;
	}

	public void subscribeToTopic(String topic) {
		topics.add(topic);
	}

	public synchronized Task<String> getToken() {
		if (token_ == null) {
			token_ = UUID.randomUUID().toString().replace("-", "");
		}
		return new Task<String>(token_);
	}
}
