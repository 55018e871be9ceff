/*
 * Robolectric tests of the engine services exposed by JavaUtil: alert and number-input dialogs,
 * HTTP transfers, local notifications, and opening URLs, the store page, the clipboard and the
 * installed-app check. Each test launches the game and calls JavaUtil. It then runs the main
 * looper with Game.idle() and game.frame() before reading the engine calls recorded by
 * Game.engine(). HTTP tests run a local HttpServer on a free port that records each request's
 * method, Range header and body, and the @After hook stops it.
 */
package jp.co.evmeto.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import jp.co.evmeto.appcore.proxy.JavaUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
	private HttpServer server;
	/**
	 * Set by startServer to the server's record, one "METHOD range body" line per request.
	 */
	private StringBuilder seenRequests;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Idles and runs a frame so the dialog is shown and willPresentAlertView reaches the engine,
	 * then returns the latest alert dialog.
	 */
	private static AlertDialog shownDialog(Game game) {
		Game.idle();
		game.frame();
		assertTrue(Game.engine().contains("willPresentAlertView()"));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void assertDismissedWith(Game game, int index) {
		Game.idle();
		game.frame();
		// Checks the second-to-last engine call, because one more call follows the dismiss report.
		assertEquals("willDismissWithButtonIndex(" + index + ")", Game.engine().get(Game.engine().size() - 2));
	}

	@Test
	public void alertDialogReportsItsButtonsAndCloseDialog() throws Exception {
		Game game = Game.launch();
		JavaUtil.openDialog("Title", "Message", "Cancel", "OK", false);
		AlertDialog dialog = shownDialog(game);
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The positive button reports index 1, and the negative button reports index 0, as the
		// next dialog shows.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertDismissedWith(game, 1);

		JavaUtil.openDialog(null, "Again", "Cancel", "OK", false);
		shownDialog(game).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertDismissedWith(game, 0);

		// A dialog without buttons is closed by closeDialog, and the index passed in is reported
		// as the button index.
		JavaUtil.openDialog(null, "Closed by the engine", null, null, true);
		dialog = shownDialog(game);
		JavaUtil.closeDialog(3);
		assertDismissedWith(game, 3);
		assertFalse(dialog.isShowing());

		JavaUtil.openDialog(null, "Quest", null, null, true);
		shownDialog(game);
		// With two dialogs open, closeDialog closes the latest one.
		JavaUtil.openDialog(null, "Warning", null, null, true);
		dialog = shownDialog(game);
		JavaUtil.closeDialog(1);
		assertDismissedWith(game, 1);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void numberInputKeepsTypedDigitsAndEnterClosesWithOk() throws Exception {
		Game game = Game.launch();
		JavaUtil.openNumInputDialog("Title", "How many?", "Cancel", "OK");
		AlertDialog dialog = shownDialog(game);
		// Opening the number input reports textFieldShouldBeginEditing(0) and shows the soft
		// keyboard, which closeIME and openIME then hide and show.
		assertTrue(Game.engine().contains("textFieldShouldBeginEditing(0)"));
		assertEquals("How many?", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
		InputMethodManager ime = (InputMethodManager) game.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		assertTrue(shadowOf(ime).isSoftInputVisible());
		JavaUtil.closeIME();
		assertFalse(shadowOf(ime).isSoftInputVisible());
		JavaUtil.openIME();
		assertTrue(shadowOf(ime).isSoftInputVisible());
		EditText edit = dialog.findViewById(R.id.edit);
		edit.append("12");
		// Typing is reported to the engine, and getTextFieldString returns the field's text.
		assertTrue(Game.engine().contains("textFieldShouldChangeCharactersInRange(0, 0, 2, 12)"));
		assertEquals("12", JavaUtil.getTextFieldString());
		// The Done action acts as OK: textFieldShouldReturn reaches the engine, the dialog closes,
		// index 1 is reported and the text can still be read.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(Game.engine().contains("textFieldShouldReturn(0)"));
		assertFalse(dialog.isShowing());
		assertDismissedWith(game, 1);
		assertEquals("12", JavaUtil.getTextFieldString());
	}

	private String startServer() throws Exception {
		final StringBuilder seen = new StringBuilder();
		// Port 0 lets the system pick a free port, and the returned URL uses the real one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (seen) {
				seen.append(exchange.getRequestMethod()).append(' ').append(range).append(' ').append(new String(body)).append('\n');
			}
			byte[] reply = "hello".getBytes();
			boolean slow = exchange.getRequestURI().getPath().equals("/slow");
			// A Range header makes the reply 206 instead of 200. The /slow path declares 8000
			// bytes, sends 4000, waits 300 ms and sends the rest, so a transfer can be cancelled
			// halfway.
			exchange.sendResponseHeaders(range != null ? 206 : 200, slow ? 8000 : reply.length);
			OutputStream out = exchange.getResponseBody();
			try {
				if (slow) {
					out.write(new byte[4000]);
					out.flush();
					Thread.sleep(300);
				}
				out.write(slow ? new byte[4000] : reply);
			} catch (Exception e) {
			}
			exchange.close();
		});
		server.start();
		seenRequests = seen;
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/data";
	}

	@Test
	public void httpGetWithRangeAndPostReachTheEngine() throws Exception {
		Game.launch();
		String url = startServer();
		// The server records Range bytes=2-6, and the call right after the 206 response is
		// didReceiveData(3, 5), matching the five-byte reply.
		assertTrue(JavaUtil.getHttp(3, url, 2, 6, 5));
		Game.awaitEngine("connectionDidFinishLoading(3)");
		int response = Game.engine().indexOf("didReceiveResponse(3, 206)");
		assertEquals("didReceiveData(3, 5)", Game.engine().get(response + 1));
		assertTrue(JavaUtil.postHttp(4, url, "a=1".getBytes(), 5));
		Game.awaitEngine("connectionDidFinishLoading(4)");
		assertTrue(Game.engine().contains("didReceiveResponse(4, 200)"));
		assertTrue(seenRequests.toString().contains("GET bytes=2-6 \n"));
		// The POST carries no Range header, which the record shows as null.
		assertTrue(seenRequests.toString().contains("POST null a=1\n"));
	}

	@Test
	public void refusedConnectionFailsWithTheNetworkError() throws Exception {
		Game game = Game.launch();
		int port;
		// The socket is closed straight away, which leaves a port that nothing listens on, so the
		// connection is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		JavaUtil.getHttp(5, "http://127.0.0.1:" + port + "/", -1, 0, 5);
		// The failure reaches the engine with code -1 and the app's network_error text.
		Game.awaitEngine("didFailWithError(5, -1, " + game.activity.getString(R.string.network_error) + ")");
	}

	@Test
	public void cancelHttpStopsTheTransfer() throws Exception {
		Game.launch();
		String url = startServer().replace("/data", "/slow");
		JavaUtil.getHttp(6, url, -1, 0, 5);
		// Waits until part of the slow body has arrived, so the cancel falls between its two
		// halves.
		Game.await("part of the body", () -> Game.engine().stream().anyMatch(call -> call.startsWith("didReceiveData(6, ")));
		int cancelled = Game.engine().size();
		JavaUtil.cancelHttp(6);
		// After the cancel, and a wait longer than the server's 300 ms pause, no further engine
		// call may appear.
		Thread.sleep(500);
		assertEquals(Game.engine().toString(), cancelled, Game.engine().size());
	}

	@Test
	public void notificationsAreScheduledInTurnReachTheReceiverAndCancel() throws Exception {
		Game.launch();
		Context app = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Times are epoch seconds with a fraction, so 2000000000.5 s fires at 2000000000500 ms.
		JavaUtil.scheduleNotification(2000000000.5, "Asia/Tokyo", "Come back");
		JavaUtil.scheduleNotification(2000003600.0, "Asia/Tokyo", "Come back later");
		Game.idle();
		assertEquals(2, alarms.getScheduledAlarms().size());
		PendingIntent first = alarms.getScheduledAlarms().get(0).operation;
		PendingIntent second = alarms.getScheduledAlarms().get(1).operation;
		assertEquals(2000000000500L, alarms.getScheduledAlarms().get(0).getTriggerAtMs());
		int code = shadowOf(first).getRequestCode();
		// Request codes cycle through 1000 to 1015, and each notification takes the next one.
		// Example: a first code of 1015 gives 1000 + (15 + 1) % 16 = 1000 for the second.
		assertTrue(code >= 1000 && code < 1016);
		assertEquals(1000 + (code - 1000 + 1) % 16, shadowOf(second).getRequestCode());
		// The alarm's saved intent must resolve to the AlarmReceiver broadcast receiver.
		assertEquals("jp.co.evmeto.maoujou.AlarmReceiver",
				shadowOf((android.app.Application) app).getReceiversForIntent(shadowOf(first).getSavedIntent()).get(0).getClass().getName());

		JavaUtil.cancelAllNotifications();
		Game.idle();
		// cancelAllNotifications leaves no scheduled alarm.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void browserStorePageClipboardAndInstalledCheck() throws Exception {
		Game game = Game.launch();
		JavaUtil.openURL("https://example.com/news");
		Game.idle();
		assertEquals("https://example.com/news", shadowOf(game.activity).getNextStartedActivity().getData().toString());
		JavaUtil.openReviewPage("jp.co.evmeto.maoujou");
		Game.idle();
		assertEquals("market://details?id=jp.co.evmeto.maoujou", shadowOf(game.activity).getNextStartedActivity().getData().toString());
		JavaUtil.setClipboard("ABC-123");
		Game.idle();
		ClipboardManager clipboard = (ClipboardManager) game.activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ABC-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		PackageInfo info = new PackageInfo();
		info.packageName = "jp.example.other";
		// A package installed in the shadow package manager makes isAppliInstalled true, and an
		// unknown package gives false.
		shadowOf(game.activity.getPackageManager()).installPackage(info);
		assertTrue(JavaUtil.isAppliInstalled("jp.example.other"));
		assertFalse(JavaUtil.isAppliInstalled("jp.example.missing"));
	}
}
