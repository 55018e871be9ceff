/*
 * Extends the shared appcore activity's startup. After the inherited setup, it tags analytics with
 * an app name and subscribes the device to one of two push topics, chosen by the default locale.
 */
package jp.co.evmeto.maoujou;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

import jp.co.evmeto.appcore.Utils;

public class MainActivity extends jp.co.evmeto.appcore.MainActivity {
	private static String TAG = "appcore/MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Utils.trace(TAG, "onCreate(" + ((getIntent() != null) ? getIntent().toString() : "null") + ")");

		super.onCreate(savedInstanceState);

		// Obtain the FirebaseAnalytics instance.
		firebase_analytics = FirebaseAnalytics.getInstance(this);

		firebase_analytics.setUserProperty("appname", "maoujou Android");

		// Only an exact ja_JP default locale matches. Plain "ja" or Japanese with another region
		// takes the other topic.
		if (Locale.JAPAN.equals(Locale.getDefault())) {
			FirebaseMessaging.getInstance().subscribeToTopic("maoujou1Aj");
		} else {
			FirebaseMessaging.getInstance().subscribeToTopic("maoujou1Ae");
		}
	}
}
