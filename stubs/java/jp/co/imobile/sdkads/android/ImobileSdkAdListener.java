package jp.co.imobile.sdkads.android;

/**
 * Stand-in for the i-mobile ad listener: the app overrides what it handles.
 */
public abstract class ImobileSdkAdListener {
	public void onAdReadyCompleted() {
	}

	public void onAdShowCompleted() {
	}

	public void onAdCliclkCompleted() {
	}

	public void onAdCloseCompleted() {
	}

	public void onFailed(FailNotificationReason reason) {
	}
}
