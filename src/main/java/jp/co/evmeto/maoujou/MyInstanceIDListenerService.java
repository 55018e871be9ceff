/*
 * Receives new push registration tokens and only logs that one arrived; the token value itself is
 * never logged.
 */
package jp.co.evmeto.maoujou;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyInstanceIDListenerService extends FirebaseMessagingService {
	private static String TAG = "app/MyInstanceIDListenerService";

	@Override
	public void onNewToken(String refreshedToken) {
		// ログ出力したり、サーバーに送信したりできる。
		Log.d("app/onTokenRefresh", "onTokenRefresh");

		Log.d("app/onTokenRefresh", "Refreshed token received");
	}
}
