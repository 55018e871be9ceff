package net.nend.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stubs.ads.AdPlaceholder;

/**
 * Stand-in for the nend interstitial, which no registry here serves: a load succeeds (reported
 * on the main thread), showing puts up a full screen placeholder, and closing it is reported as
 * a CLOSE click. Nothing goes to a network.
 */
public class NendAdInterstitial {
	public enum NendAdInterstitialStatusCode {
		SUCCESS, INVALID_RESPONSE_TYPE, FAILED_AD_REQUEST, FAILED_AD_DOWNLOAD
	}

	public enum NendAdInterstitialClickType {
		CLOSE, DOWNLOAD
	}

	public enum NendAdInterstitialShowResult {
		AD_SHOW_SUCCESS, AD_LOAD_INCOMPLETE, AD_REQUEST_INCOMPLETE, AD_DOWNLOAD_INCOMPLETE,
		AD_FREQUENCY_NOT_REACHABLE, AD_SHOW_ALREADY
	}

	public interface OnCompletionListener {
		void onCompletion(NendAdInterstitialStatusCode status);
	}

	public interface OnClickListener {
		void onClick(NendAdInterstitialClickType clickType);
	}

	private static OnCompletionListener listener_;
	private static boolean loaded_;
	private static boolean showing_;

	public static void setListener(OnCompletionListener listener) {
		listener_ = listener;
	}

	public static void loadAd(Context context, String apiKey, int spotId) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				loaded_ = true;
				if (listener_ != null) {
					listener_.onCompletion(NendAdInterstitialStatusCode.SUCCESS);
				}
			}
		});
	}

	public static NendAdInterstitialShowResult showAd(Activity activity, final OnClickListener listener) {
		if (!loaded_) {
			return NendAdInterstitialShowResult.AD_LOAD_INCOMPLETE;
		}
		if (showing_) {
			return NendAdInterstitialShowResult.AD_SHOW_ALREADY;
		}
		showing_ = true;
		AdPlaceholder.show(activity, new Runnable() {
			public void run() {
				showing_ = false;
				listener.onClick(NendAdInterstitialClickType.CLOSE);
			}
		});
		return NendAdInterstitialShowResult.AD_SHOW_SUCCESS;
	}
}
