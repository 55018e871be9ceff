/*
 * Receives push messages and reads the subject, message and link_url entries from the data
 * payload. It logs each entry and passes all three to sendNotification, which only logs its own
 * call.
 */
package jp.co.evmeto.maoujou;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyGcmListenerServiceImpl extends FirebaseMessagingService {
	private static String TAG = "app/MyGcmListenerServiceImpl";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

		// getData covers only the data payload. A key missing from it gives null, which the lines
		// below log as the text "null".
		Map<String, String> message = remoteMessage.getData();
		String subject = message.get("subject");
		String body = message.get("message");
		String link_url = message.get("link_url");

		Log.d("app/onMessageReceived", "Subject: " + subject);
		Log.d("app/onMessageReceived", "Message: " + body);
		Log.d("app/onMessageReceived", "LinkUrl: " + link_url);

		sendNotification(subject, body, link_url);
    }

    /**
     * Only logs the call; no notification is shown.
     */
    private void sendNotification(String subject, String message, String link_url) {
		Log.d("app/sendNotification", "[sendNotification]");
    }
}
