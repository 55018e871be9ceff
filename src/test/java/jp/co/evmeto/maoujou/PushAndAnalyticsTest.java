/*
 * Checks the app's analytics, push topics and push services through a game launch. It reads what
 * the tracker and the Firebase classes recorded in their public lists and maps, and the log lines
 * the services write.
 */
package jp.co.evmeto.maoujou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.util.Pair;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.evmeto.appcore.Game;
import jp.co.evmeto.appcore.proxy.JavaUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest {
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		// Locale.setDefault is JVM-wide, so this keeps one test's locale from reaching the next.
		Locale.setDefault(locale);
	}

	@Test
	public void sendGoogleAnalyticsReachesTheTrackerAndFirebase() throws Exception {
		Game.launch();
		JavaUtil.sendGoogleAnalytics("title", "tap start");
		Game.idle();
		Tracker tracker = ((Appli) RuntimeEnvironment.getApplication()).getTracker(Appli.TrackerName.APP_TRACKER);
		// The tracker keeps the screen as its screen name and the last hit as an event: &t is
		// event, &ea the action, &cd the screen.
		assertEquals("title", tracker.screenName);
		Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
		assertEquals("event", hit.get("&t"));
		assertEquals("tap start", hit.get("&ea"));
		assertEquals("title", hit.get("&cd"));
		List<Pair<String, Bundle>> events = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).events;
		Pair<String, Bundle> event = events.get(events.size() - 1);
		// Firebase gets the same as select_content, with SCREEN and ACTION in the bundle.
		assertEquals("select_content", event.first);
		assertEquals("title", event.second.getString("SCREEN"));
		assertEquals("tap start", event.second.getString("ACTION"));
	}

	@Test
	public void launchSetsTheUserPropertyAndTheTopicOfTheLocale() throws Exception {
		// Taken before launch; the same list is read after each launch for the last topic added.
		List<String> topics = FirebaseMessaging.getInstance().topics;
		Locale.setDefault(Locale.JAPAN);
		Game.launch();
		// The Japan locale subscribes to the topic ending in j, and the US locale to the one
		// ending in e.
		assertEquals("maoujou1Aj", topics.get(topics.size() - 1));
		assertEquals("maoujou Android", FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).userProperties.get("appname"));
		Locale.setDefault(Locale.US);
		Game.launch();
		assertEquals("maoujou1Ae", topics.get(topics.size() - 1));
	}

	@Test
	public void theFirstFrameHandsTheDeviceTokenToTheEngine() throws Exception {
		final String[] token = new String[1];
		// The listener is set first so the test knows the token that launch asks for.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> token[0] = t);
		Game game = Game.launch();
		Game.idle();
		// The token is known once the looper runs, but it reaches the engine only on the following
		// frame.
		assertFalse(Game.engine().contains("setDeviceToken(" + token[0] + ")"));
		game.frame();
		assertTrue(token[0].length() > 0);
		assertTrue(Game.engine().contains("setDeviceToken(" + token[0] + ")"));
	}

	@Test
	public void aPushMessageIsLoggedEvenWithKeysMissing() {
		Bundle data = new Bundle();
		data.putString("subject", "Event");
		data.putString("message", "Come back");
		data.putString("link_url", "https://example.com/e");
		MyGcmListenerServiceImpl service = Robolectric.buildService(MyGcmListenerServiceImpl.class).create().get();
		service.onMessageReceived(new RemoteMessage(data));
		// Each present key gives one line, in the order subject, message, link.
		assertEquals(List.of("Subject: Event", "Message: Come back", "LinkUrl: https://example.com/e"), Game.logs("app/onMessageReceived"));
		service.onMessageReceived(new RemoteMessage(new Bundle()));
		// An empty bundle still logs, and the missing subject is written as null.
		assertEquals("Subject: null", Game.logs("app/onMessageReceived").get(3));
	}

	@Test
	public void aNewTokenIsLoggedWithoutTheToken() {
		Robolectric.buildService(MyInstanceIDListenerService.class).create().get().onNewToken("secret-token");
		assertFalse(Game.logs("app/onTokenRefresh").isEmpty());
		for (String line : Game.logs("app/onTokenRefresh")) {
			// A line is logged about the new token, but the token's text never appears in any
			// line.
			assertFalse(line.contains("secret-token"));
		}
	}
}
