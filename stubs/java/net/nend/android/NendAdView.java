package net.nend.android;

import android.content.Context;
import android.widget.TextView;

import stubs.ads.AdPlaceholder;

/**
 * Stand-in for the nend banner, which no registry here serves: the banner is itself a plain
 * placeholder, one solid shape with the word "AD". Nothing goes to a network.
 */
public class NendAdView extends TextView {
	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
		AdPlaceholder.paint(this);
		setMinimumWidth(320);
		setMinimumHeight(50);
	}

	public void loadAd() {
		setText("AD");
	}
}
