package net.nend.android;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the nend banner, which no registry here serves: the banner is itself a plain
 * placeholder, one solid shape with the word "AD". Nothing goes to a network.
 */
public class NendAdView extends TextView {
	public NendAdView(Context context, int spotId, String apiKey) {
		super(context);
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(0xFFFFC107);
		setMinimumWidth(320);
		setMinimumHeight(50);
	}

	public void loadAd() {
		setText("AD");
	}
}
