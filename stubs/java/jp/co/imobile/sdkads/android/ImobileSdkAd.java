package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.HashSet;

import stubs.ads.AdPlaceholder;

/**
 * Stand-in for the i-mobile ad SDK, which no registry here serves. An inline spot shows plain
 * placeholders in the ViewGroup it is given; a full screen spot is ready once started (reported
 * on the main thread), shows a full screen placeholder and reports its close. Nothing goes to a
 * network.
 */
public class ImobileSdkAd {
	private static final HashSet<String> fullScreenSpots_ = new HashSet<String>();
	private static final HashSet<String> readySpots_ = new HashSet<String>();
	private static final HashMap<String, ImobileSdkAdListener> listeners_ = new HashMap<String, ImobileSdkAdListener>();

	public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
	}

	public static void registerSpotFullScreen(Activity activity, String publisherId, String mediaId, String spotId) {
		fullScreenSpots_.add(spotId);
	}

	public static void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
		listeners_.put(spotId, listener);
	}

	public static void start(final String spotId) {
		if (!fullScreenSpots_.contains(spotId)) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				readySpots_.add(spotId);
				ImobileSdkAdListener listener = listeners_.get(spotId);
				if (listener != null) {
					listener.onAdReadyCompleted();
				}
			}
		});
	}

	public static void showAd(Activity activity, String spotId, ViewGroup view) {
		view.addView(AdPlaceholder.view(activity));
	}

	public static void showAd(Activity activity, String spotId, ViewGroup view, ImobileIconParams params) {
		for (int i = 0; i < params.iconNumber; i++) {
			view.addView(AdPlaceholder.view(activity));
		}
	}

	public static void showAd(Activity activity, String spotId) {
		final ImobileSdkAdListener listener = listeners_.get(spotId);
		if (!readySpots_.contains(spotId)) {
			if (listener != null) {
				listener.onFailed(FailNotificationReason.AD_NOT_READY);
			}
			return;
		}
		AdPlaceholder.show(activity, new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdCloseCompleted();
				}
			}
		});
		if (listener != null) {
			listener.onAdShowCompleted();
		}
	}

	public static void activityDestory() {
		fullScreenSpots_.clear();
		readySpots_.clear();
		listeners_.clear();
	}
}
