package jp.co.evmeto.appcore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.os.SystemClock;

import com.android.vending.billing.PlayBillingStandIn;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part under Robolectric: launches the launcher activity from the manifest as Android
 * does, plays the GL thread's part on the real game view (Robolectric gives it no surface), and
 * reads what reached the engine stand-in.
 */
public class Game {
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	public final ActivityController<? extends Activity> controller;
	public final MainActivity activity;
	public final MainGLSurfaceView view;

	private Game(ActivityController<? extends Activity> controller) {
		this.controller = controller;
		activity = (MainActivity) controller.get();
		view = activity.findViewById(R.id.mainGLSurfaceView);
	}

	/** Create, start, resume, window focus; then the first surface and frame. */
	public static Game launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		int launched = Collections.frequency(engine(), "applicationDidFinishLaunching()");
		Game game = new Game(Robolectric.buildActivity(launcher, intent).create().start().resume().visible().windowFocusChanged(true));
		// The launch reaches the engine on the GL thread; waiting for it keeps the engine's log in order.
		awaitEngine("applicationDidFinishLaunching()", launched + 1);
		game.view.onSurfaceCreated(GL, null);
		game.view.onSurfaceChanged(GL, game.view.getWidth(), game.view.getHeight());
		game.frame();
		return game;
	}

	/** Installs the Play billing stand-in as the phone's billing service. */
	public static PlayBillingStandIn installBilling() {
		Application app = RuntimeEnvironment.getApplication();
		PlayBillingStandIn play = new PlayBillingStandIn(app);
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name), play);
		return play;
	}

	public void frame() {
		view.onDrawFrame(GL);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The calls that reached the engine, in order. */
	public static List<String> engine() {
		return logs("jniproxy");
	}

	/** The messages logged under the tag, in order. */
	public static List<String> logs(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** Waits (running the main looper) until the engine has had the call. */
	public static void awaitEngine(String call) {
		awaitEngine(call, 1);
	}

	private static void awaitEngine(String call, int times) {
		await("engine had " + call, () -> Collections.frequency(engine(), call) >= times);
	}

	/** Waits (running the main looper) until done holds; fails after 5 s. */
	public static void await(String what, BooleanSupplier done) {
		long end = SystemClock.uptimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			if (SystemClock.uptimeMillis() > end) {
				fail("never " + what + ": " + engine());
			}
			idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
