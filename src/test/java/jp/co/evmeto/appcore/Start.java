package jp.co.evmeto.appcore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start (mvn -q test -Dtest=Start): launches the app from its manifest, plays a few frames,
 * one touch, then Back, Yes and the next frame so the app finishes, and prints what reached the
 * engine.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Game.installBilling();
		Game game = Game.launch();
		for (int i = 0; i < 3; i++) {
			Game.idle();
			game.frame();
		}
		game.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		game.frame();
		game.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Game.idle();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Game.idle();
		game.frame();
		Game.idle();
		game.controller.pause().stop().destroy();
		for (String call : Game.engine()) {
			System.out.println("engine: " + call);
		}
	}
}
