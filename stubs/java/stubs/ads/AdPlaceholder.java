package stubs.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shared by the ad SDK stand-ins: what an ad shows here, one solid shape with the word "AD",
 * inline or full screen. Nothing is fetched.
 */
public class AdPlaceholder {
	public static TextView view(Context context) {
		TextView view = new TextView(context);
		paint(view);
		view.setText("AD");
		view.setMinimumWidth(96);
		view.setMinimumHeight(48);
		return view;
	}

	/** The ad's look: black text centred on amber. */
	public static void paint(TextView view) {
		view.setGravity(Gravity.CENTER);
		view.setTextColor(Color.BLACK);
		view.setBackgroundColor(0xFFFFC107);
	}

	/** Shows a full screen ad; closing it (back or a tap) runs onClose. */
	public static void show(Activity activity, final Runnable onClose) {
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView view = view(activity);
		view.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(android.view.View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				onClose.run();
			}
		});
		dialog.show();
	}
}
