package jp.co.imobile.sdkads.android;

/**
 * Stand-in for the i-mobile icon ad settings.
 */
public class ImobileIconParams {
	int iconNumber = 1;

	public void setIconNumber(int iconNumber) {
		this.iconNumber = iconNumber;
	}

	public void setIconTitleShadowEnable(boolean enable) {
	}

	public void setIconTitleEnable(boolean enable) {
	}
}
