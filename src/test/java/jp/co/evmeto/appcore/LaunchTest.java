/*
 * Drives the real launcher activity through Game and checks, from the engine call log, what
 * launch, frames, surfaces, touches, lifecycle changes and the Back dialog pass to the engine.
 * Each test launches afresh. Calls queued for the engine reach it only when a frame is drawn, so
 * most tests act and then call frame() before reading Game.engine(). Tests that change the default
 * locale rely on restoreLocale to undo it.
 */
package jp.co.evmeto.appcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import jp.co.evmeto.appcore.proxy.EventForNative;
import jp.co.evmeto.appcore.proxy.JavaUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * The default locale as it stood when JUnit built this instance, which happens before the test
	 * body changes it.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		// Locale.setDefault is JVM-wide, so without this the next test would launch with whatever
		// locale was left behind.
		Locale.setDefault(locale);
	}

	private static File resource(String name) {
		return new File(JavaUtil.getResourcesDir(), name);
	}

	/**
	 * Counts the exact call string in the engine log; tests take a count before acting and compare
	 * against it rather than against a fixed number.
	 */
	private static int count(String call) {
		return Collections.frequency(Game.engine(), call);
	}

	@Test
	public void launchMakesDirectoriesCopiesEnglishDataAndStartsTheEngine() throws Exception {
		// With a US locale only the English data file is copied, and the Japanese one must not
		// exist.
		Locale.setDefault(Locale.US);
		Game game = Game.launch();
		assertTrue(new File(JavaUtil.getResourcesDir()).isDirectory());
		assertTrue(new File(JavaUtil.getDocumentsDir()).isDirectory());
		assertTrue(resource("data_phn_0.dat").isFile());
		assertTrue(resource("data_en_ph5_1.dat").isFile());
		assertFalse(resource("data_jp_ph5_1.dat").exists());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, game.activity.getRequestedOrientation());
		assertTrue((game.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Init(...) is the first call logged, ahead of applicationDidFinishLaunching().
		assertTrue(Game.engine().get(0).startsWith("Init("));
		assertTrue(Game.engine().contains("applicationDidFinishLaunching()"));
		// initWithFrame takes the view's own width and height, which launch passes on through
		// onSurfaceChanged.
		assertTrue(Game.engine().contains("initWithFrame(0, 0, " + game.view.getWidth() + ", " + game.view.getHeight() + ")"));
	}

	@Test
	public void japaneseDataIsCopiedAgainOnlyWhenItDiffers() throws Exception {
		Locale.setDefault(Locale.JAPAN);
		Game.launch();
		File data = resource("data_jp_ph5_1.dat");
		assertFalse(resource("data_en_ph5_1.dat").exists());
		byte[] asset = Files.readAllBytes(data.toPath());
		// Pinning the timestamp to 1000 shows whether the second launch rewrites the file:
		// unchanged contents must leave it at 1000.
		data.setLastModified(1000);
		Game.launch();
		assertEquals(1000, data.lastModified());

		// Changed contents are then replaced by the asset bytes read after the first launch.
		Files.write(data.toPath(), "changed".getBytes());
		Game.launch();
		assertEquals(new String(asset), new String(Files.readAllBytes(data.toPath())));
	}

	@Test
	public void framesInitOnceThenRunQueuedEventsAndMainloop() throws Exception {
		Game game = Game.launch();
		int loops = count("mainloop()");
		// An array so the anonymous Runnable can write it; it ends true only if the queued event
		// ran before the next mainloop().
		final boolean[] ran = { false };
		EventForNative.addQueue(new Runnable() {
			public void run() {
				ran[0] = count("mainloop()") == loops;
			}
		});
		game.frame();
		game.frame();
		assertTrue(ran[0]);
		// Two frames give two mainloop() calls while initWithFrame stays at one, so the init runs
		// on the first frame only.
		assertEquals(loops + 2, count("mainloop()"));
		assertEquals(1, count("initWithFrame(0, 0, " + game.view.getWidth() + ", " + game.view.getHeight() + ")"));
	}

	@Test
	public void aNewSurfaceGivesTenIdleFrames() throws Exception {
		Game game = Game.launch();
		// The window-surface factory is a private GLSurfaceView field, read by reflection.
		Field field = GLSurfaceView.class.getDeclaredField("mEGLWindowSurfaceFactory");
		field.setAccessible(true);
		GLSurfaceView.EGLWindowSurfaceFactory factory = (GLSurfaceView.EGLWindowSurfaceFactory) field.get(game.view);
		// No EGL here: what the factory does before its EGL call is what counts.
		try {
			// Nulls make the factory throw at its EGL call; whatever it does before that, which
			// sets up the idle frames, has already run.
			factory.createWindowSurface(null, null, null, null);
		} catch (NullPointerException noEgl) {
		}
		int loops = count("mainloop()");
		// The first ten frames after a new surface skip mainloop(); the eleventh runs it.
		for (int i = 0; i < 10; i++) {
			game.frame();
		}
		assertEquals(loops, count("mainloop()"));
		game.frame();
		assertEquals(loops + 1, count("mainloop()"));
		try {
			// The surface is destroyed the same way, with its exception swallowed likewise.
			factory.destroySurface(null, null, null);
		} catch (NullPointerException noEgl) {
		}
	}

	@Test
	public void onMeasureFitsThePortraitAspect() throws Exception {
		Game game = Game.launch();
		game.view.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
		assertEquals(1080, game.view.getMeasuredWidth());
		assertEquals(1917, game.view.getMeasuredHeight());
	}

	@Test
	public void touchesReachTheEngineOnTheNextFrame() throws Exception {
		Game game = Game.launch();
		// Down at (10.4, 20.6) is logged as handleTap(0, 10, 21): coordinates are rounded, 10.4
		// down and 20.6 up, and down, move and up are 0, 1 and 2.
		game.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10.4f, 20.6f, 0));
		game.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 30, 40, 0));
		game.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50, 60, 0));
		// Touches wait for a frame: nothing is logged until frame() runs, and then all three
		// follow in order.
		assertFalse(Game.engine().contains("handleTap(0, 10, 21)"));
		game.frame();
		int down = Game.engine().indexOf("handleTap(0, 10, 21)");
		assertEquals("handleTap(1, 30, 40)", Game.engine().get(down + 1));
		assertEquals("handleTap(2, 50, 60)", Game.engine().get(down + 2));
	}

	@Test
	public void pauseResumeAndDestroyReachTheEngine() throws Exception {
		Game game = Game.launch();
		game.controller.pause();
		// Pausing logs applicationWillResignActive() and then one more mainloop().
		assertEquals("mainloop()", Game.engine().get(Game.engine().indexOf("applicationWillResignActive()") + 1));
		game.controller.resume();
		// Resume alone does not reactivate; only window focus brings applicationDidBecomeActive().
		assertFalse(Game.engine().contains("applicationDidBecomeActive()"));
		game.controller.windowFocusChanged(true);
		assertTrue(Game.engine().contains("applicationDidBecomeActive()"));
		game.controller.pause().stop().destroy();
		int end = Game.engine().indexOf("applicationWillTerminate()");
		// Destroy ends with applicationWillTerminate() followed right after by Quit().
		assertEquals("Quit()", Game.engine().get(end + 1));
	}

	/**
	 * Presses Back, runs the looper so the dialog shows, and checks it is the quit dialog by its
	 * title and message from resources.
	 */
	private static AlertDialog back(Game game) {
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Game.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(game.activity.getString(R.string.dialog_appquit_title), shadowOf(dialog).getTitle().toString());
		assertEquals(game.activity.getString(R.string.dialog_appquit_caption), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	@Test
	public void backThenYesFinishesThroughTheNextFrame() throws Exception {
		Game game = Game.launch();
		back(game).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		// Yes alone does not finish the activity; the next frame logs applicationWillTerminate()
		// and the looper run after it finishes the activity.
		assertFalse(game.activity.isFinishing());
		game.frame();
		Game.idle();
		assertTrue(Game.engine().contains("applicationWillTerminate()"));
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void backThenNoKeepsRunning() throws Exception {
		Game game = Game.launch();
		AlertDialog dialog = back(game);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Game.idle();
		// No dismisses the dialog, and frames keep calling mainloop().
		assertFalse(dialog.isShowing());
		int loops = count("mainloop()");
		game.frame();
		assertEquals(loops + 1, count("mainloop()"));
		assertFalse(game.activity.isFinishing());
	}

	@Test
	public void terminateAppllicationFinishesThroughTheNextFrame() throws Exception {
		Game game = Game.launch();
		// Asking the app to terminate takes the same path as Yes: nothing finishes until a frame
		// runs.
		JavaUtil.terminateAppllication();
		game.frame();
		Game.idle();
		assertTrue(Game.engine().contains("applicationWillTerminate()"));
		assertTrue(game.activity.isFinishing());
	}
}
