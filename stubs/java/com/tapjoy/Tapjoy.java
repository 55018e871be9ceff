package com.tapjoy;

import android.app.Activity;
import android.content.Context;

import java.util.Hashtable;

/**
 * Stand-in for the Tapjoy SDK, which no registry here serves: connecting succeeds at once and
 * the activity lifecycle calls are accepted. Nothing goes to a network.
 */
public class Tapjoy {
	public static void connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
		listener.onConnectSuccess();
	}

	public static void onActivityStart(Activity activity) {
	}

	public static void onActivityStop(Activity activity) {
	}
}
