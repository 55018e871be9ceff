package jp.co.imobile.sdkads.android;

/**
 * Stand-in for the i-mobile failure reasons; only the one this stand-in gives.
 */
public enum FailNotificationReason {
	AD_NOT_READY
}
