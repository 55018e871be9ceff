/*
 * Hosts the app's native engine inside one full-screen activity and bridges it to Android
 * services: lifecycle, in-app billing, ad SDKs, analytics, push tokens and sharing. Android
 * lifecycle callbacks drive a GL surface and the Native entry points, and the pause_,
 * surface_pause_ and destroy_ flags keep each engine notification paired and sent once. Work
 * coming back from Java to the engine goes through EventForNative.addQueue, and direct Native
 * calls are serialized by locking Native.class. Billing results travel from IabHelper through
 * onActivityResult and the two listener fields to the engine, with a local receipt backup kept in
 * preferences until consumption. Ads are configured by initSDK and then initAd, and afterwards
 * driven by adSenseCtrlDisp.
 */
package jp.co.evmeto.appcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;
import com.tapjoy.TapjoyConnectFlag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.evmeto.appcore.inab.util.IabException;
import jp.co.evmeto.appcore.inab.util.IabHelper;
import jp.co.evmeto.appcore.inab.util.IabResult;
import jp.co.evmeto.appcore.inab.util.Inventory;
import jp.co.evmeto.appcore.inab.util.Purchase;
import jp.co.evmeto.appcore.inab.util.SkuDetails;
import jp.co.evmeto.appcore.proxy.EventForNative;
import jp.co.evmeto.appcore.proxy.JavaUtil;
import jp.co.evmeto.appcore.proxy.Native;
import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileIconParams;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieError;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieReward;
import jp.tjkapp.adfurikunsdk.moviereward.AdfurikunMovieRewardListener;
import jp.tjkapp.adfurikunsdk.moviereward.MovieRewardData;

import net.nend.android.NendAdInterstitial;
import net.nend.android.NendAdView;

public class MainActivity extends Activity {
	static {
		// Runs once when the class is initialized, before any instance exists, so the library is
		// loaded before onCreate makes its first Native call.
		System.loadLibrary("jniproxy");
	}

	public MainActivity()
	{
	}

	private static final String TAG = "appcore/MainActivity";

	private MainGLSurfaceView	surfaceView_;
	private Typeface			typeface_;
	/**
	 * System UI flags chosen in onCreate, then reapplied on each focus gain and whenever the bars
	 * come back; zero on releases below ICE_CREAM_SANDWICH.
	 */
	private int					ui_visiblity_flags_;

	// showad
	public static final String INTERSAD_TITLEBAR_TEXT = "おすすめアプリ";

	public static final int INTERSAD_DEFAULT_FREQUENCY = 1;
	public static final int INTERSAD_DEFAULT_MAX = 0;

	/**
	 * pause_ tracks whether the GL surface and JavaUtil are paused, surface_pause_ whether the
	 * engine was told it resigned active, and destroy_ whether doDestroy has already run.
	 */
	private boolean				pause_, surface_pause_, destroy_;

	/**
	 * Passed to launchPurchaseFlow so that the matching onActivityResult can be claimed by
	 * iabhelper_.handleActivityResult.
	 */
	private static final int PURCHASE_REQUEST_CODE = 100001;

	private IabHelper iabhelper_;
	/**
	 * Filled by requestProductData in the same order as the SKU names sent to the engine, so an
	 * index from the engine maps straight into this list.
	 */
	private ArrayList<SkuDetails> enable_sku_details_;

	/**
	 * Lock shared by saveLocalReceite, loadLocalReceite and clearLocalReceite so the single
	 * preference entry is never read while being rewritten.
	 */
	private Object sync_local_receite = new Object();
	/**
	 * Set by resumeReceite to true only when the returned receipt came from the local backup
	 * rather than the store inventory; consumePurchase logs it.
	 */
	private boolean is_used_local_receite = false;

	public FirebaseAnalytics firebase_analytics;

	/**
	 * Horizontal gap in pixels between the root view and the narrower GL surface, on each side;
	 * set in initSDK.
	 */
	private int adDif;
	/**
	 * Root height divided by 568, set in initSDK; ad positions given in that reference height are
	 * multiplied by it.
	 */
	private float adScale;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Utils.trace(TAG, "onCreate(" + (getIntent() != null ? getIntent().toString() : "null") + ")");

		super.onCreate(savedInstanceState);

		// スリープ抑制
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ボリュームボタンの監視対象をメディア音に設定
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ビュー設定
		setContentView(R.layout.activity_main);

		// Full Screen (immersive mode.)
		ui_visiblity_flags_ = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// SDK 19以上: ナビゲーションバーとステータスバーを隠す（sticky immersive）。それ未満はロープロファイル。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				ui_visiblity_flags_ = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
									  View.SYSTEM_UI_FLAG_FULLSCREEN |
									  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			} else {
				ui_visiblity_flags_ = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			}
		}

		// When the system bars become visible again (visibility 0), the stored flags are reapplied
		// so the app returns to full screen.
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
			new View.OnSystemUiVisibilityChangeListener()
			{
				@Override
				public void onSystemUiVisibilityChange(int visibility)
				{
					if (visibility == 0)
					{
						getWindow().getDecorView().setSystemUiVisibility(ui_visiblity_flags_);
					}
				}
			}
		);

		// pause_ starts true so that the first focus gain runs surfaceView_.onResume and
		// JavaUtil.resume once; surface_pause_ starts false because the engine has not yet been
		// told it resigned.
		pause_ = true;
		surface_pause_ = false;
		destroy_ = false;

		typeface_ = Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD);

		// JavaUtil receives this activity before its directory getters are read by initDirectory
		// below.
		JavaUtil.create(this);

		// A failure in either setup step throws, so creation stops here rather than running the
		// engine without its directories or bundled files.
		if (!initDirectory())
		{
			throw new RuntimeException("initDirectory failed!!");
		}
		if (!initBuiltinResourceFiles())
		{
			throw new RuntimeException("initBuiltinResourceFiles failed!!");
		}

		// ネイティブの初期化 - applicationDidFinishLaunching は GLSurfaceView のスレッドで呼ぶ。
		synchronized (Native.class) {
			// The lock is the same one taken by every other Native call here, so this cannot
			// overlap the launch call queued onto the GL thread next.
			Native.Init(getApplicationInfo().nativeLibraryDir);
		}

		surfaceView_ = findViewById(R.id.mainGLSurfaceView);
		surfaceView_.queueEvent(new Runnable() {
			@Override
			public void run() {
				synchronized (Native.class) {
					Native.applicationDidFinishLaunching();
				}
			}
		});

		// inapp基盤
		iabhelper_ = new IabHelper(this, null);

		iabhelper_.enableDebugLogging(false);

		// Setup runs asynchronously; on failure only a toast is shown, and the billing methods
		// below still reach iabhelper_ and rely on their own catches.
		iabhelper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Utils.trace(TAG, "Iab Setup finished.");

				if (!result.isSuccess()) {
					Toast.makeText(MainActivity.this, "Problem setting up in-app billing: " + result, Toast.LENGTH_LONG).show();
					return;
				}

				if (iabhelper_ == null) return;
			}
		});
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		Utils.trace(TAG, "onNewIntent(" + (intent != null ? intent.toString() : "null") + ")");

		super.onNewIntent(intent);

		// getIntent() で取れるように更新しておく
		setIntent(intent);
	}

	@Override
	protected void onStart()
	{
		Utils.trace(TAG, "onStart()");

		super.onStart();

		// Tapjoy's start and stop calls bracket the activity's visible period, and adOnStart
		// forwards the same start to the movie ad object once it exists.
		Tapjoy.onActivityStart(this);

		adOnStart();
	}

	@Override
	protected void onStop()
	{
		Utils.trace(TAG, "onStop()");

		adOnStop();

		Tapjoy.onActivityStop(this);

		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Utils.trace(TAG, "onWindowFocusChanged(" + hasFocus + ")");

		super.onWindowFocusChanged(hasFocus);

		// Engine and surface resume is driven from focus gain rather than onResume, so a resumed
		// activity still covered by another window stays paused.
		JavaUtil.windowFocusChanged(hasFocus, this);

		if (hasFocus)
		{
			// Reapplied on every focus gain because dialogs or other windows can bring the system
			// bars back.
			getWindow().getDecorView().setSystemUiVisibility(ui_visiblity_flags_);
			doResume();
		}
	}

	@Override
	protected void onResume()
	{
		Utils.trace(TAG, "onResume()");

		super.onResume();

		// Only ads and orientation are handled here; the engine itself resumes through doResume
		// when focus returns.
		adResume();

		setRotationSetting();
	}

	/**
	 * Undoes onPause in two independent steps, each guarded by its flag so repeated calls from
	 * focus changes, ad callbacks or billing listeners resume only once.
	 */
	private void doResume()
	{
		Utils.trace(TAG, "doResume()　pause: " + pause_ + ", surface_pause: " + surface_pause_);

		// A finishing activity is not resumed, because onPause will already have started teardown.
		if (isFinishing()) {
			Utils.trace(TAG, "doResume()　skip.");
			return;
		}

		if (pause_)
		{
			pause_ = false;
			surfaceView_.onResume();
			JavaUtil.resume();
		}

		// The engine is told it became active only if a matching resign was sent and the surface
		// is initialized and not finishing or finished.
		if (surface_pause_ && surfaceView_.isInitialized() && !surfaceView_.isRequestFinish() && !surfaceView_.isFinished())
		{
			surface_pause_ = false;
			synchronized (Native.class) {
				Native.applicationDidBecomeActive();
			}
		}
	}

	@Override
	protected void onPause()
	{
		Utils.trace(TAG, "onPause()");

		// Ads are paused before the activity's own pause, and the surface and engine after it.
		adPause();

		super.onPause();

		if (!pause_)
		{
			pause_ = true;
			surfaceView_.onPause();
			JavaUtil.pause();
		}

		// Same conditions as doResume, so applicationWillResignActive and
		// applicationDidBecomeActive alternate strictly.
		if (!surface_pause_ && surfaceView_.isInitialized() && !surfaceView_.isRequestFinish() && !surfaceView_.isFinished())
		{
			surface_pause_ = true;
			synchronized (Native.class) {
				Native.applicationWillResignActive();
				// Runs right after the resign notification while the lock is still held, so no
				// GL-thread Native call can fall between the two.
				Native.mainloop();
			}
		}

		// Teardown starts here when finishing, since onPause comes before onDestroy; destroy_
		// turns the later call from onDestroy into a no-op.
		if (isFinishing())
		{
			doDestroy();
		}
	}

	@Override
	protected void onDestroy()
	{
		Utils.trace(TAG, "onDestroy()");

		adRelease();

		super.onDestroy();

		doDestroy();

		// The process is ended after teardown, so no static or native state from this run carries
		// over into the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Tears down in order: engine terminate notice, billing helper disposal, Native.Quit, then
	 * JavaUtil; guarded so only the first of the calls from onPause and onDestroy does the work.
	 */
	private void doDestroy()
	{
		Utils.trace(TAG, "doDestroy()　destroy: " + destroy_);

		if (!destroy_)
		{
			destroy_ = true;

			// applicationWillTerminate is skipped when the surface already finished, which is the
			// path taken after requestFinish.
			if (!surfaceView_.isFinished()) {
				synchronized (Native.class) {
					Native.applicationWillTerminate();
				}
			}

			if (iabhelper_ != null) {
				iabhelper_.dispose();
				iabhelper_ = null;
			}

			synchronized (Native.class) {
				Native.Quit();
			}
			JavaUtil.destory();
			surfaceView_ = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// The back key is consumed on both press and release, so the system never handles it; only
		// ACTION_DOWN acts.
		switch (event.getKeyCode())
		{
			case KeyEvent.KEYCODE_BACK:
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					// When the engine allows quitting, a confirm dialog is shown and its positive
					// button calls requestFinish; otherwise the press is passed to the engine as a
					// back event.
					if (Native.enableAppQuit())
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(getString(R.string.dialog_appquit_title));
						builder.setMessage(getString(R.string.dialog_appquit_caption));
						builder.setPositiveButton(R.string.dialog_button_positive, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								requestFinish();
							}
						});
						builder.setNegativeButton(R.string.dialog_button_negative, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						});
						builder.setCancelable(true);
						Dialog dialog = builder.create();
						// Fonts are set once the dialog is shown, because the buttons and decor
						// view exist only then.
						dialog.setOnShowListener(new AlertDialog.OnShowListener()
						{
							@Override
							public void onShow(DialogInterface dialog)
							{
								AlertDialog alert = (AlertDialog)dialog;
								Button []buttons = {
									alert.getButton(DialogInterface.BUTTON_NEGATIVE),
									alert.getButton(DialogInterface.BUTTON_POSITIVE),
									alert.getButton(DialogInterface.BUTTON_NEUTRAL)
								};
								for (Button button : buttons)
								{
									button.setTypeface(typeface_);
								}
								Window window = alert.getWindow();
								if (window != null)
								{
									Utils.setViewTypefaceChildren(MainActivity.this, window.getDecorView(), typeface_);
								}
							}
						});
						dialog.show();
					}
					else
					{
						EventForNative.addBackToggle();
					}
				}
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		Utils.trace(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

		// IabHelper gets the first chance at each result, so purchase results under
		// PURCHASE_REQUEST_CODE go to purchaseFinishedListener; other results go to the
		// superclass.
		boolean handled = false;

		if (iabhelper_ != null)
		{
			if (iabhelper_.handleActivityResult(requestCode, resultCode, data))
			{
				Utils.trace(TAG, "onActivityResult handled by IabHelper.");
				handled = true;
			}
		}

		if (!handled)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Ensures the resources, documents and application-support directories exist; a plain file
	 * sitting at one of those paths is deleted and replaced by a directory, and an existing
	 * directory is kept.
	 */
	private boolean initDirectory()
	{
		try {
			File [] files = new File[] {
				new File(JavaUtil.getResourcesDir()),
				new File(JavaUtil.getDocumentsDir()),
				new File(JavaUtil.getApplicationSupportDir())
			};

			for (File file : files)
			{
				boolean make = true;
				if (file.exists()) {
					if (file.isFile()) {
						file.delete();
						make = true;
					} else {
						make = false;
					}
				}
				// mkdirs creates any missing parents; its failure becomes an exception, and the
				// method returns false so onCreate aborts.
				if (make && !file.mkdirs()) {
					throw new IOException("Create directory failed. path:" + file.getName());
				}
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Two bundled asset files are kept in the resources directory: the BUILTIN_FILENAME1 one
	 * always, plus the Japanese or the English file depending on JavaUtil.isLanguageJapanese.
	 */
	private boolean initBuiltinResourceFiles()
	{
		String builtin_resources_jp = Define.BUILTIN_FILENAME2;
		String builtin_resources_en = Define.BUILTIN_FILENAME2E;
		final String builtin_resources_phn0 = Define.BUILTIN_FILENAME1;

		String builtin_resources = builtin_resources_en;
		if (JavaUtil.isLanguageJapanese())
		{
			builtin_resources = builtin_resources_jp;
		}

		// The || copies a file only when its MD5 differs from the asset's; both lines always run,
		// and the result is false if either copy fails.
		boolean result_phn0 = equalsBiltinResources(builtin_resources_phn0) || initBuiltinResourceFile(builtin_resources_phn0);
		boolean result      = equalsBiltinResources(builtin_resources)      || initBuiltinResourceFile(builtin_resources);
		return result_phn0 && result;
	}

	/**
	 * Copies one asset into the resources directory in 32 KiB chunks, overwriting any existing
	 * file; any exception yields false, and both streams are closed in finally.
	 */
	private boolean initBuiltinResourceFile(String builtinResourceFile)
	{
		boolean result = true;
		InputStream is = null;
		OutputStream os = null;
		try
		{
			is = getResources().getAssets().open(builtinResourceFile);
			File file = new File(JavaUtil.getResourcesDir() + File.separator + builtinResourceFile);
			os = new FileOutputStream(file);
			byte[] buf = new byte[32 * 1024];
			int size;
			while ((size = is.read(buf)) != -1)
			{
				os.write(buf, 0, size);
			}
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			try { if (os != null) { os.close(); } } catch (Exception ignore) {}
			try { if (is != null) { is.close(); } } catch (Exception ignore) {}
		}
		return result;
	}

	/**
	 * Compares the MD5 of the copy in the resources directory with that of the asset; when the
	 * copy is missing its digest stays null, so a present asset makes the result false and the
	 * caller copies it.
	 */
	public boolean equalsBiltinResources(String builtinFile)
	{
		File file = new File(JavaUtil.getResourcesDir() + File.separator + builtinFile);
		byte [] digest_file = null;
		if (file.exists() && file.isFile())
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(file);
				digest_file = Utils.md5(fis);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				try { if (fis != null) { fis.close(); } } catch (IOException ignore) {}
			}
		}

		InputStream is = null;
		byte [] digest_asset = null;
		try
		{
			is = getResources().getAssets().open(builtinFile);
			digest_asset = Utils.md5(is);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (is != null) { is.close(); } } catch (IOException ignore) {}
		}

		// Arrays.equals compares contents, and two nulls count as equal.
		boolean result = Arrays.equals(digest_file, digest_asset);
		Utils.trace(TAG, "equalsBiltinResources() equals: " + result);

		return result;
	}

	// 画面回転の設定（縦画面）
	public void setRotationSetting() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
		} else {
			if (Utils.isDisplayRotationLock(getApplicationContext())) {
				if (Utils.isDisplayReverse(getApplicationContext())) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
	}

	// Cloud messaging: this install's device token goes to the engine on the next frame.
	public void initCGM()
	{
		// The token arrives asynchronously and is passed on only on success; no failure listener
		// is attached.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
			@Override
			public void onSuccess(final String token) {
				EventForNative.addQueue(new Runnable() {
					@Override
					public void run() {
						Native.setDeviceToken(token);
					}
				});
			}
		});
	}

	/**
	 * Only flags the surface to finish; the surface's finished state then makes doDestroy skip
	 * applicationWillTerminate.
	 */
	public void requestFinish()
	{
		surfaceView_.requestFinish();
	}

	/**
	 * Runs on the UI thread and always answers the engine once: a slash-joined list of the SKUs
	 * found, or null on any exception, including a null iabhelper_ or null inventory.
	 */
	public void requestProductData(final String [] items)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean result = false;
				try {
					Inventory inventory = iabhelper_.querySkuDetails("inapp", Arrays.asList(items));
					if (inventory == null)
					{
						throw new IabException(new IabResult(IabHelper.IABHELPER_BAD_RESPONSE, "error querySkuDetails."));
					}
					ArrayList<String> skus = new ArrayList<String>();

					enable_sku_details_ = new ArrayList<SkuDetails>();
					// SKUs are kept in request order and unknown ones are dropped; for items
					// {"a","b","c"} with "b" unknown, the engine gets "a/c" and
					// enable_sku_details_ holds a and c at indexes 0 and 1.
					for (int i = 0; i < items.length; i++) {
						SkuDetails details = inventory.getSkuDetails(items[i]);
						if (details != null) {
							skus.add(details.getSku());
							enable_sku_details_.add(details);
						}
					}

					final StringBuilder items_stream = new StringBuilder();
					for (int i = 0; i < skus.size(); i++) {
						items_stream.append(skus.get(i));
						if (i + 1 < skus.size()) {
							items_stream.append('/');
						}
					}

					EventForNative.addQueue(new Runnable()
					{
						@Override
						public void run()
						{
							Native.productsRequestDidReceiveResponse(items_stream.toString());
						}
					});
					result = true;
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!result)
				{
					EventForNative.addQueue(new Runnable()
					{
						@Override
						public void run()
						{
							Native.productsRequestDidReceiveResponse(null);
						}
					});
				}
			}
		});
	}

	/**
	 * Starts the store purchase flow on the UI thread; the result comes back through
	 * onActivityResult into purchaseFinishedListener.
	 */
	public void purchase(final String item, final String id)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				final String mLoginAccountId = id;

				if (iabhelper_ == null) return;
				// The payload argument is the MD5 of the id, converted by Utils.bytesToString, so
				// the raw id is not passed to the purchase flow.
				iabhelper_.launchPurchaseFlow(MainActivity.this, item, PURCHASE_REQUEST_CODE, purchaseFinishedListener, Utils.bytesToString(Utils.md5(mLoginAccountId)));

				JavaUtil.putPurchaseLog("request purchase", item, null, null);
			}

		});
	}

	/**
	 * Logs the request on the calling thread, then on the UI thread re-queries the store inventory
	 * for this receipt's SKU and starts an asynchronous consume.
	 */
	public void consumePurchase(final String receite)
	{
		try {
			Purchase pch = new Purchase(null, receite, null);
			JavaUtil.putPurchaseLog("consume purchase", pch.getOrderId(), "" + is_used_local_receite, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (iabhelper_ == null) return;

				try {
					Purchase pch = new Purchase(null, receite, null);
					List<String> skus = new ArrayList<String>();
					skus.add(pch.getSku());
					Inventory inventory = iabhelper_.queryInventory(true, skus);

					iabhelper_.consumeAsync(inventory.getPurchase(pch.getSku()), consumeFinishedListener);
					// The local backup is cleared as soon as the consume is started, before
					// consumeFinishedListener reports its outcome.
					clearLocalReceite();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// 未消耗のレシートがあれば返す
	public String resumeReceite() {
		if (iabhelper_ == null) return null;

		try {
			// The first argument is false, so only owned purchases are queried, not SKU details.
			Inventory inventory = iabhelper_.queryInventory(false, null);
			String receite_str = null;
			if (inventory != null) {
				List<Purchase> purchases = inventory.getAllPurchases();
				if (purchases.size() > 0) {
					receite_str = purchases.get(0).getOriginalJson() +
											"&&&&" +
											purchases.get(0).getSignature();
				}
			}

			is_used_local_receite = false;
			if (receite_str == null) {
				// googleの未消耗リストに存在しない場合、念の為APP内バックアップ存在をチェック
				String bk = loadLocalReceite();
				if (bk != null) {
					// APP内保存レシートがあるので返す。
					is_used_local_receite = true;
					receite_str = bk;
				}

			}

			return receite_str;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public SkuDetails getProductItemSkuDetail(int index)
	{
		// Index matches the order of the list last sent by requestProductData; null before any
		// successful request or when the index is past the end.
		if (enable_sku_details_ == null) return null;

		if (index >= enable_sku_details_.size()) return null;

		return enable_sku_details_.get(index);
	}

	/**
	 * The receipt goes through Utils.encodeBlowfish with Define.RECEIPT_ENCRYPT_KEY and then
	 * Utils.encodeBase64 before being stored under "receipt_backup"; failures are only printed.
	 */
	private void saveLocalReceite(String str) {
		synchronized (sync_local_receite) {
			Utils.trace(TAG, "saveLocalReceite() str:\n" + str);
			try {
				String stored = Utils.encodeBase64(Utils.encodeBlowfish(Define.RECEIPT_ENCRYPT_KEY, str.getBytes()));
				JavaUtil.putPreferencesString("receipt_backup", stored);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reverses saveLocalReceite; returns null when nothing is stored or decoding fails.
	 */
	private String loadLocalReceite() {
		synchronized (sync_local_receite) {
			String result = null;
			try {
				String stored = JavaUtil.getPreferencesString("receipt_backup");
				if (stored != null) {
					result = new String(Utils.decodeBlowfish(Define.RECEIPT_ENCRYPT_KEY, Utils.decodeBase64(stored)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Utils.trace(TAG, "loadLocalReceite() str:\n" + (result != null ? result : "null"));

			return result;
		}
	}

	private void clearLocalReceite() {
		synchronized (sync_local_receite) {
			Utils.trace(TAG, "clearLocalReceite()");
			// Writes null into the same key, which loadLocalReceite treats as no backup.
			JavaUtil.putPreferencesString("receipt_backup", null);
		}
	}



	/// inapp ///

	// Callback after attempt to purchase or cancel purchase.
	// It will be called after the Activity resumes.
	private IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// Ignores results once doDestroy has disposed the helper; otherwise the engine receives
		// either the error code and message, or the receipt string.
		public void onIabPurchaseFinished(final IabResult result, Purchase info)
		{
			// If we've already moved on to another activity,
			// then ignore this result.
			if (iabhelper_ == null) return;

			JavaUtil.putPurchaseLog("responce request purchase",
					info != null ? info.getOrderId() : null,
					"" + result.isSuccess(),
					null);

			if (result.isFailure())
			{
				Utils.trace(TAG, "purchase failure!! result: " + result.toString());

				EventForNative.addQueue(new Runnable()
				{
					@Override
					public void run()
					{
						Native.purchaseDidFailWithError(result.getResponse(), result.getMessage());
					}
				});
			}
			else
			{
				final StringBuilder receipt = new StringBuilder();
				Utils.trace(TAG, "purchase success!! result: " + result.toString() + ", json:" + info.getOriginalJson() + ", signature:" + info.getSignature());
				receipt.append(info.getOriginalJson());
				receipt.append("&&&&");
				receipt.append(info.getSignature());

				// APP内にバックアップを保存
				saveLocalReceite(receipt.toString());

				EventForNative.addQueue(new Runnable()
				{
					@Override
					public void run()
					{
						Native.purchaseDidFinish(receipt.toString());
					}
				});
			}

			// The purchase flow covers this activity, so the surface and engine are resumed here
			// as well as on the next focus gain; the flags keep it from happening twice.
			doResume();
		}
	};

	// Called when consumption is complete
	private IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		// Failure only shows the result as a toast and success only traces; the engine gets no
		// callback either way, and doResume follows as in the purchase listener.
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			JavaUtil.putPurchaseLog("responce consume purchase",
					purchase != null ? purchase.getOrderId() : null,
					"" + result.isSuccess(),
					null);


			if (result.isFailure()) {
				// Handle failure
				Toast.makeText(MainActivity.this, result.toString(), Toast.LENGTH_LONG).show();
			} else {
				Utils.trace(TAG, "success consume. item: " + purchase.getSku());
			}

			doResume();
		}
	};



	/*******************************
	 * 広告連携コード
	 *******************************/
	private boolean useIMobile = false;

	// Ad Maker Kinds
	private static final int ADKIND_OFF			= 0;	//表示しない
	private static final int ADKIND_IMOBILE		= 1;
	private static final int ADKIND_NEND		= 2;
	private static final int ADKIND_SPASS		= 3;	//未使用
	private static final int ADKIND_IMOB_NEND	= 4;
	private static final int ADKIND_APPP		= 5;	//未使用
	private static final int ADKIND_ADFURI		= 6;
	private static final int ADKIND_TAPJOY		= 7;	//未使用
	private static final int ADKIND_AMOAD		= 8;
	private static final int ADKIND_ADMOB		= 9;

	private static final int ADTYPE_BANNER_B    = 0;
	private static final int ADTYPE_ICON_L      = 1;
	private static final int ADTYPE_ICON_R      = 2;
	private static final int ADTYPE_ICON_BANNER = 3;
	private static final int ADTYPE_INTERSTITIAL= 4;
	private static final int ADTYPE_MOVIE		= 5;
	private static final int ADTYPE_MAX			= 6;

	private static final int ADCTRL_VISIBLE   = 0;
	private static final int ADCTRL_INVISIBLE = 1;

	/**
	 * Indexed by ADTYPE_*, holds the ADKIND_* chosen for each slot; all zero (ADKIND_OFF) until
	 * initAd fills it.
	 */
	private int  []adMakerType = new int[ADTYPE_MAX];
	/**
	 * True while a slot's view is hidden; adSenseCtrlDisp changes visibility only when the request
	 * differs from this value.
	 */
	private boolean []bannerHidden = new boolean[ADTYPE_MAX];
	/**
	 * Per-slot x and y in the 568-high reference space; only the three icon slots are given
	 * defaults, in initIconAdBanner.
	 */
	private int [][]ptIconBanner = new int[ADTYPE_MAX][2];

	private final int LWC = LinearLayout.LayoutParams.WRAP_CONTENT;
	private final int RWC = RelativeLayout.LayoutParams.WRAP_CONTENT;

	private final int []adBannerlist = {ADTYPE_BANNER_B};	//バナー表示対象(インタースティシャルとアイコンバナーは別処理のため、ここでは設定しない。
	private final int []adIconlist   = {ADTYPE_ICON_L, ADTYPE_ICON_R, ADTYPE_ICON_BANNER};	//アイコン広告の表示対象

	private boolean interstitialNendLoaded = false;
	public boolean  interstitialNendDisp   = false;	// 広告表示/非表示  true:表示
	private boolean interstitialIMobileLoaded = false;
	public boolean  interstitialIMobileDisp   = false;	// 広告表示/非表示  true:表示
	private boolean interstitialAdfuriLoaded = false;
	public boolean  interstitialAdfuriDisp   = false;	// 広告表示/非表示  true:表示
	private boolean interstitialAMoAdLoaded = false;
	public boolean  interstitialAMoAdDisp   = false;	// 広告表示/非表示  true:表示
	private boolean interstitialAdMobLoaded = false;
	public boolean  interstitialAdMobDisp   = false;	// 広告表示/非表示  true:表示

	private AdfurikunMovieReward		movieAdfuri         = null;
	private AdfurikunMovieRewardListener movieAdfuriListener = null;
	public  boolean movieDispComp = false;
	public  boolean movieAdfuriLoaded = false;
	public  boolean movieAdfuriDisp   = false;	// 広告表示/非表示  true:表示(実際はshowした後に実際しているかの情報として利用)
	public  boolean movieAdfuriFinish   = false;// 広告表示が正しく終了しているかのフラグ

	private boolean interstitialFlg = false;

	/**
	 * Must run after the root view and surface are laid out, or getWidth and getHeight return 0
	 * and every ad offset collapses; initAd's layout uses the values set here.
	 */
	public void initSDK() {
		/*** Tapjoy ***/
		Tapjoy.connect(this.getApplicationContext(), "YOUR_TAPJOY_SDK_KEY", TapjoyConnectFlag.CONNECT_FLAG_DEFAULTS, new TJConnectListener() {
			@Override
			public void onConnectSuccess() {
			}

			@Override
			public void onConnectFailure() {
			}
		});

		// Example: root width 1200 and surface width 1080 give adDif 60, so ads line up with the
		// surface's left edge.
		adDif = (findViewById(R.id.root).getWidth() - surfaceView_.getWidth()) / 2;
		// Example: root height 1920 gives adScale 1920 / 568 ≈ 3.380.
		adScale = (float)((findViewById(R.id.root).getHeight()) / 568.0);
		Utils.trace(TAG, "initSDK " + adDif + " " + adScale);
	}

	/**
	 * data needs at least six entries, one ADKIND_* per ADTYPE_* slot 0 to 5; for {1,1,1,1,4,6}
	 * the banner and icons use i-mobile, the interstitial alternates nend and i-mobile, and the
	 * movie uses Adfurikun.
	 */
	public void initAd(int []data) {
		Utils.trace(TAG, "initAd " + data[0] + " " + data[1] + " " + data[2] + " " + data[3] + " " + data[4] + " " + data[5]);

		adMakerType[0] = data[0];
		adMakerType[1] = data[1];
		adMakerType[2] = data[2];
		adMakerType[3] = data[3];
		adMakerType[4] = data[4];
		adMakerType[5] = data[5];

		/*** バナー ***/
		initAdBanner();

		/*** アイコン広告 ***/
		initIconAdBanner();

		/*** インタースティシャル ***/
		initAdInterstitial();

		/*** 動画 ***/
		initAdMovie();
	}

	/**
	 * Stores only x and y; w and h are ignored, and icon positions are read only while initAd
	 * places the icon views.
	 */
	public void setAdRect(int type, int x, int y, int w, int h) {
		Utils.trace(TAG, "setAdRect " + type + " " + x + " " + y);
		ptIconBanner[type][0] = x;
		ptIconBanner[type][1] = y;
	}

	/**
	 * Only ADTYPE_BANNER_B is in adBannerlist; each banner is created hidden, and its view is set
	 * GONE to match bannerHidden.
	 */
	public void initAdBanner() {
		Utils.trace(TAG, "initAdBanner " + adMakerType[0]);
		for (int i=0; i<adBannerlist.length; i++) {
			int mode = adBannerlist[i];

			switch (adMakerType[mode]) {
				case ADKIND_IMOBILE:
					initIMobileBanner(mode);
					break;
				case ADKIND_NEND:
					initNendBanner(mode);
					break;
				case ADKIND_ADFURI:
					initAdfuriBanner(mode);
					break;
				case ADKIND_ADMOB:
					initAdMobBanner(mode);
					break;
			}

			//いったん非表示にする
			bannerHidden[mode] = true;
		}
	}

	private void initNendBanner(int btype) {
		Utils.trace(TAG, "initNendBanner()");
		// inflaterでレイアウトを指定
		LinearLayout adView = findViewById(R.id.layout_adBannerB);

		if (adView != null) {
			// The ad view is added to the banner container and starts loading while the container
			// stays GONE until adSenseCtrlDisp shows it.
			NendAdView nendView = new NendAdView(this.getApplicationContext(), 0, "YOUR_NEND_BANNER_API_KEY");
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			adView.addView(nendView, params);
			adView.setVisibility(View.GONE);
			nendView.loadAd();
		}
	}

	private void initIMobileBanner(int btype) {
		Utils.trace(TAG, "initIMobileBanner()");
		// inflaterでレイアウトを指定
		ViewGroup adView = findViewById(R.id.layout_adBannerB);

		if (adView != null) {
			// imobile Banner
			ImobileSdkAd.registerSpotInline(this, "YOUR_IMOBILE_PUBLISHER_ID", "YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_BANNER_SPOT_ID");
			ImobileSdkAd.start("YOUR_IMOBILE_BANNER_SPOT_ID");

			ImobileSdkAd.showAd(this, "YOUR_IMOBILE_BANNER_SPOT_ID", adView);
			adView.setVisibility(View.GONE);
			// Marks that i-mobile was used, so adRelease calls ImobileSdkAd.activityDestory.
			useIMobile = true;
		}
	}

	private void initAdfuriBanner(int btype) {
		Utils.trace(TAG, "initAdfuriBanner()");
	}

	private void initAdMobBanner(int btype) {
		Utils.trace(TAG, "initAdMobBanner()");
	}

	private void initIconAdBanner() {
		Utils.trace(TAG, "initIconAdBanner() " + adMakerType[ADTYPE_ICON_L] + " " + adMakerType[ADTYPE_ICON_R] + " " + adMakerType[ADTYPE_ICON_BANNER]);
		for (int i=0; i<adIconlist.length; i++) {
			// Default reference positions: left icon at (16,49), right icon at (247,49), icon
			// banner at (0,430).
			ptIconBanner[ADTYPE_ICON_L     ][0]= 16;
			ptIconBanner[ADTYPE_ICON_L     ][1]  = 49;
			ptIconBanner[ADTYPE_ICON_R     ][0]= 247;
			ptIconBanner[ADTYPE_ICON_R     ][1]  = 49;
			ptIconBanner[ADTYPE_ICON_BANNER][0]= 0;
			ptIconBanner[ADTYPE_ICON_BANNER][1]= 430;
		}

		for (int i=0; i<adIconlist.length; i++) {
			int mode = adIconlist[i];
            Utils.trace(TAG, "i:" + i + " type:" + mode + " kind:" + adMakerType[mode]);
			// Only ADKIND_IMOBILE has icon ads; other kinds leave the view untouched but still
			// mark the slot hidden.
			switch (adMakerType[mode]) {
				case ADKIND_IMOBILE:
					initIMobileIconBanner(mode);
					break;
			}

			//いったん非表示にする
			bannerHidden[mode] = true;
		}
	}

	/**
	 * Left margin is adDif plus aoffset scaled and rounded, top margin is boffset scaled and
	 * rounded; here boffset is the vertical offset.
	 */
	private void setMarginsL(ViewGroup adView, int boffset, int aoffset) {
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)adView.getLayoutParams();
		lp.setMargins(adDif + (int)(adScale*aoffset + 0.5), (int)(adScale*boffset + 0.5), 0, 0);
		adView.setLayoutParams(lp);
    }

	/**
	 * Detaches and re-adds the view with new RelativeLayout params, so it also moves to the end of
	 * the parent's children; here boffset is the left margin and aoffset the top margin in pixels.
	 */
	private void attachLayout(ViewGroup adView, int boffset, int aoffset){
		ViewGroup parent = (ViewGroup)adView.getParent();
		parent.removeView(adView);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(boffset, aoffset, 0, 0);
		parent.addView(adView, params);
	}

	private void attachLayoutL(ViewGroup adView, int boffset, int aoffset){
		// Converts reference units to pixels: for the left icon, x 16 minus 8 gives 8, so with
		// adDif 0 and adScale 3.380 the left margin is (int)(27.04 + 0.5) = 27 and the top margin
		// (int)(165.63 + 0.5) = 166.
		attachLayout(adView, adDif + (int)(adScale*aoffset + 0.5), (int)(adScale*boffset + 0.5));
	}
	private void attachLayoutR(ViewGroup adView, int boffset, int aoffset){
		// Mirrors attachLayoutL from the right edge: the left margin is the root width minus adDif
		// and the scaled aoffset.
		attachLayout(adView, findViewById(R.id.root).getWidth() - (adDif + (int)(adScale*aoffset + 0.5)), (int)(adScale*boffset + 0.5));
	}

	/**
	 * Registers the i-mobile spot for the slot, shows it in the slot's container, moves it to its
	 * reference position and hides it; any other slot type finds no view and does nothing.
	 */
	private void initIMobileIconBanner(int btype) {
		Utils.trace(TAG, "initIMobileIconBanner:" + btype);
		// inflaterでレイアウトを指定
		ViewGroup adView = null;
		String  pid = "";

		switch (btype) {
			case ADTYPE_ICON_L:
				adView = findViewById(R.id.layout_adIcon1l);
				pid = "YOUR_IMOBILE_ICON_L_SPOT_ID";
				break;
			case ADTYPE_ICON_R:
				adView = findViewById(R.id.layout_adIcon1r);
				pid = "YOUR_IMOBILE_ICON_R_SPOT_ID";
				break;
			case ADTYPE_ICON_BANNER:
				adView = findViewById(R.id.layout_adIcon2);
				pid = "YOUR_IMOBILE_ICON_BANNER_SPOT_ID";
				break;
		}

		if (adView != null) {
			// imobile Banner
			ImobileSdkAd.registerSpotInline(this, "YOUR_IMOBILE_PUBLISHER_ID", "YOUR_IMOBILE_MEDIA_ID", pid);
			ImobileSdkAd.start(pid);

			// Side icons show one icon shifted left by 8 reference units; the icon banner shows a
			// row of four shifted left by 12.
			if (btype != ADTYPE_ICON_BANNER) {
				ImobileIconParams param = new ImobileIconParams();
				param.setIconNumber(1);
				param.setIconTitleShadowEnable(false);
				param.setIconTitleEnable(false);

				ImobileSdkAd.showAd(this, pid, adView, param);
				attachLayoutL(adView, ptIconBanner[btype][1], ptIconBanner[btype][0]-8);
			} else {
				ImobileIconParams param = new ImobileIconParams();
				param.setIconNumber(4);
				param.setIconTitleShadowEnable(false);
				param.setIconTitleEnable(false);

				ImobileSdkAd.showAd(this, pid, adView, param);
				attachLayoutL(adView, ptIconBanner[btype][1], ptIconBanner[btype][0]-12);
			}
			adView.setVisibility(View.GONE);
			useIMobile = true;
		}
	}


	private void initAdInterstitial() {
		switch (adMakerType[ADTYPE_INTERSTITIAL]) {
			case ADKIND_IMOBILE:
				initIMobileInterstitial();
				break;
			case ADKIND_ADFURI:
				initAdfuriInterstitial();
				break;
			case ADKIND_NEND:
				initNendInterstitial();
				break;
			// The combined kind sets up both networks so adSenseCtrlDisp can alternate between
			// them.
			case ADKIND_IMOB_NEND:
				initNendInterstitial();
				initIMobileInterstitial();
				break;
			case ADKIND_ADMOB:
				initAdMobInterstitial();
				break;
		}
	}

	/**
	 * Resets both flags and registers the load listener before loading, so the load outcome is
	 * recorded in interstitialNendLoaded.
	 */
	private void initNendInterstitial() {
		interstitialNendLoaded = false;
		interstitialNendDisp   = false;

		// 広告の読み込み完了時・読み込み失敗時に実行するリスナーを設定
		NendAdInterstitial.setListener(new NendAdInterstitial.OnCompletionListener() {
			@Override
			public void onCompletion(NendAdInterstitial.NendAdInterstitialStatusCode status) {
				switch (status) {
					case SUCCESS:
						Utils.trace(TAG, "NEND interstitial SUCCESS");
						interstitialNendLoaded = true;
						break; // 成功

					case INVALID_RESPONSE_TYPE:
						Utils.trace(TAG, "NEND interstitial INVALID_RESPONSE_TYPE");
						interstitialNendLoaded = false;
						break; // 広告枠パラメータの取得失敗

					case FAILED_AD_REQUEST:
						Utils.trace(TAG, "NEND interstitial FAILED_AD_REQUEST");
						interstitialNendLoaded = false;
						break; // 広告リクエストの失敗

					case FAILED_AD_DOWNLOAD:
						Utils.trace(TAG, "NEND interstitial FAILED_AD_DOWNLOAD");
						interstitialNendLoaded = false;
						break; // 広告のダウンロードの失敗

                    default:
                        break;
				}
			}
		});

		// 広告の読み込みを実行
		NendAdInterstitial.loadAd(this.getApplicationContext(), "YOUR_NEND_INTERSTITIAL_API_KEY", 0);
	}

	private void initIMobileInterstitial() {
		Utils.trace(TAG, "initIMobileInterstitial:");
		interstitialIMobileLoaded = false;
		interstitialIMobileDisp   = false;

		// The spot is registered, its listener attached and only then started, so the ready
		// callback cannot arrive before the listener exists.
		ImobileSdkAd.registerSpotFullScreen(this, "YOUR_IMOBILE_PUBLISHER_ID", "YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_INTERSTITIAL_SPOT_ID");

		ImobileSdkAd.setImobileSdkAdListener("YOUR_IMOBILE_INTERSTITIAL_SPOT_ID", new ImobileSdkAdListener() {
			//広告データダウンロード完了時, 広告が読み込まれ終えて、表示準備完了
			@Override
			public void onAdReadyCompleted(){
				Utils.trace(TAG, "IMobile onAdReadyCompleted");
				// The loaded flag is never cleared after a show, so later calls to
				// adIMobileInterstitial may show the ad again.
				interstitialIMobileLoaded = true;
			}

			@Override
			public void onAdShowCompleted(){
				Utils.trace(TAG,"IMobile onAdShowCompleted");
				// interstitialIMobileDisp stays true from show until close; adResume and the
				// alternating branch of adSenseCtrlDisp read it.
				interstitialIMobileDisp = true;
			}

			@Override
			public void onAdCliclkCompleted() {
				Utils.trace(TAG,"IMobile onAdCliclkCompleted");
			}

			@Override
			public void onAdCloseCompleted() {
				Utils.trace(TAG,"IMobile onAdCloseCompleted");
				interstitialIMobileDisp = false;
			}

			@Override
			public void onFailed(FailNotificationReason reason) {
				Utils.trace(TAG,"IMobile onFailed " + reason);
			}
		});

		ImobileSdkAd.start("YOUR_IMOBILE_INTERSTITIAL_SPOT_ID");
		useIMobile = true;
	}

	private void initAdfuriInterstitial() {
		Utils.trace(TAG,"initAdfuriInterstitial");
	}

	private void initAdMobInterstitial() {
		Utils.trace(TAG,"initAdMobInterstitial:");
	}

	private void initAdMovie() {
		if (adMakerType[ADTYPE_MOVIE] == ADKIND_ADFURI) {
			initAdfuriMovie();
		}
		movieDispComp = false;
	}

	/**
	 * Creates the movie reward object, attaches the listener, forwards start and resume to it at
	 * once, since adOnStart and adResume only reach it once it exists, and starts the first load.
	 */
	private void initAdfuriMovie() {
		Utils.trace(TAG,"initAdfuriMovie");
		movieAdfuriLoaded = false;
		movieAdfuriDisp   = false;
		movieAdfuriFinish = false;
		movieAdfuri       = new AdfurikunMovieReward("YOUR_ADFURIKUN_APP_ID",this);
		if (movieAdfuri != null) {
			Utils.trace(TAG,"initAdfuriMovieListener");
			movieAdfuriListener = new AdfurikunMovieRewardListener() {
				@Override
				public void onPrepareSuccess(boolean isManualMode){
					Utils.trace(TAG, "initAdfuriMovie onPrepareSuccess: " + isManualMode);
					movieAdfuriLoaded = true;
				}
				@Override
				public void onStartPlaying(MovieRewardData movieRewardData){
					Utils.trace(TAG,"initAdfuriMovie onStartPlaying " + movieRewardData.getAdnetworkKey()+":"+movieRewardData.getAdnetworkName());
				}
				@Override
				public void onFinishedPlaying(MovieRewardData movieRewardData){
					Utils.trace(TAG,"initAdfuriMovie onFinishedPlaying " + movieRewardData.getAdnetworkKey()+":"+movieRewardData.getAdnetworkName());
					// A completed play sets movieDispComp and movieAdfuriFinish, clears the loaded
					// and showing flags, and loads the next movie.
					movieDispComp = true;
					movieAdfuriDisp = false;
					movieAdfuriLoaded = false;
					movieAdfuriFinish = true;
					movieAdfuri.load();
				}
				@Override
				public void onFailedPlaying(MovieRewardData movieRewardData){
					Utils.trace(TAG,"initAdfuriMovie onFailedPlaying " + movieRewardData.getAdnetworkKey()+":"+movieRewardData.getAdnetworkName());
					// A failed play clears all four flags and reloads, so movieDispComp stays
					// false for the engine to read.
					movieDispComp = false;
					movieAdfuriDisp = false;
					movieAdfuriLoaded = false;
					movieAdfuriFinish = false;
					movieAdfuri.load();
				}
				@Override
				public void onPrepareFailure(AdfurikunMovieError error){
					Utils.trace(TAG,"initAdfuriMovie onPrepareFailure " + error.getErrorCode()+":"+error.getErrorMessage());
					movieAdfuriDisp = false;
					movieAdfuriLoaded = false;
					// A preparation failure marks the attempt finished without a reward and does
					// not reload.
					movieAdfuriFinish = true;
				}
				@Override
				public void onAdClose(MovieRewardData movieRewardData){
					Utils.trace(TAG,"initAdfuriMovie onAdClose " + movieRewardData.getAdnetworkKey()+":"+movieRewardData.getAdnetworkName());
				}
			};
			Utils.trace(TAG,"set initAdfuriMovieListener:"+movieAdfuriListener);
			movieAdfuri.setAdfurikunMovieRewardListener( movieAdfuriListener );

			Utils.trace(TAG,"prepareAdfuriMovie:"+movieAdfuri.isPrepared());

			movieAdfuri.onStart();

			movieAdfuri.onResume();

			movieAdfuri.load();
		}
	}

    private void adResume() {
		Utils.trace(TAG,"adResume");

		// While an i-mobile interstitial is marked showing, the engine is resumed here without
		// waiting for window focus.
		if (interstitialIMobileDisp) {
			doResume();
		}

		if (movieAdfuri != null) {
			Utils.trace(TAG,"movieAdfuri.onResume");
			movieAdfuri.onResume();
		}
	}

    private void adPause() {
		Utils.trace(TAG,"adPause");

		if (movieAdfuri != null) {
			Utils.trace(TAG,"movieAdfuri.onPause");
			movieAdfuri.onPause();
		}
	}

    /**
     * Called from onDestroy before super; dropping movieAdfuri makes the later start, stop, pause
     * and resume forwards do nothing.
     */
    private void adRelease() {
		Utils.trace(TAG,"adRelease");

		if (useIMobile) {
			ImobileSdkAd.activityDestory();
		}

		if (movieAdfuri != null) {
			Utils.trace(TAG,"movieAdfuri.onDestroy");
			movieAdfuri.onDestroy();
			movieAdfuri = null;
		}
	}

	private void adOnStart() {
		Utils.trace(TAG,"adOnStart");

		if (movieAdfuri != null) {
			Utils.trace(TAG,"movieAdfuri.onStart");
			movieAdfuri.onStart();
		}
	}

	private void adOnStop() {
		Utils.trace(TAG,"adOnStop");

		if (movieAdfuri != null) {
			Utils.trace(TAG,"movieAdfuri.onStop");
			movieAdfuri.onStop();
		}
	}

	public void adNendInterstitial() {
		// Shows only when loaded and not already showing; every click type, close included, clears
		// interstitialNendDisp.
		if (interstitialNendLoaded && !interstitialNendDisp) {
			// 広告を表示
			NendAdInterstitial.NendAdInterstitialShowResult result = NendAdInterstitial.showAd(this, new NendAdInterstitial.OnClickListener() {
				@Override
				public void onClick(NendAdInterstitial.NendAdInterstitialClickType clickType) {
					switch (clickType) {
						case CLOSE:
							Utils.trace(TAG, "NEND CLOSE");
							interstitialNendDisp = false;
							break;
						case DOWNLOAD:
							Utils.trace(TAG, "NEND DOWNLOAD");
							interstitialNendDisp = false;
							break;
						default:
							Utils.trace(TAG, "NEND default");
							interstitialNendDisp = false;
							break;
					}
				}
			});
			switch (result) {
				case AD_SHOW_SUCCESS:
					Utils.trace(TAG, "NEND AD_SHOW_SUCCESS");
					// Only a successful show sets the showing flag; the other results are traced
					// and leave it false.
					interstitialNendDisp = true;
					break;

				case AD_LOAD_INCOMPLETE:
					Utils.trace(TAG, "NEND AD_LOAD_INCOMPLETE");
					// 広告の読み込みが行われていません。
					break;

				case AD_REQUEST_INCOMPLETE:
					Utils.trace(TAG, "NEND AD_REQUEST_INCOMPLETE");
					// 広告の受信が完了していません。
					break;

				case AD_DOWNLOAD_INCOMPLETE:
					Utils.trace(TAG, "NEND AD_DOWNLOAD_INCOMPLETE");
					// 広告の画像のダウンロードが行われていません。
					break;

				case AD_FREQUENCY_NOT_REACHABLE:
					Utils.trace(TAG, "NEND AD_FREQUENCY_NOT_RECHABLE");
					// 広告の表示頻度が制限されています。
					break;

				case AD_SHOW_ALREADY:
					Utils.trace(TAG, "NEND AD_SHOW_ALREADY");
					// すでに広告を表示しています。
					break;

                default:
                    break;
			}
		}
	}

	public void adIMobileInterstitial() {
		Utils.trace(TAG, "adIMobileInterstitial:" + interstitialIMobileLoaded + ":" + interstitialIMobileDisp);
		// Shown only when loaded and not on screen; interstitialIMobileDisp is set later by
		// onAdShowCompleted.
		if (interstitialIMobileLoaded && !interstitialIMobileDisp) {
			ImobileSdkAd.showAd(this,"YOUR_IMOBILE_INTERSTITIAL_SPOT_ID");
		}
	}

    public void adAdfuriInterstitial() {
	}

	public void adAdMobInterstitial() {
	}

	public void adAdfuriMovie() {
		Utils.trace(TAG,"adAdfuriMovie A");
		if( null == movieAdfuri ) return;

		// Plays only when a movie is loaded and none is playing; the listener resets the flags
		// when playback ends.
		if( !movieAdfuriDisp && movieAdfuriLoaded) {
			Utils.trace(TAG,"adAdfuriMovie B");
			movieDispComp = false;
			movieAdfuriDisp = true;
			movieAdfuriFinish = false;
			movieAdfuri.play();
		}
	}

	/**
	 * bDisp is nonzero to show and zero to hide; for the four view slots the view's visibility is
	 * changed only when the slot has a kind set, while the interstitial and movie slots ignore
	 * bDisp and show an ad at once.
	 */
	public void adSenseCtrlDisp(int type, final int bDisp) {
		Utils.trace(TAG, "adCtrlDisp:" + type + " " + bDisp);
		switch (type) {
			case ADTYPE_ICON_R:
			case ADTYPE_ICON_L:
			case ADTYPE_BANNER_B:
			case ADTYPE_ICON_BANNER:
				final LinearLayout adView;
				switch (type) {
					case ADTYPE_BANNER_B:
						adView = findViewById(R.id.layout_adBannerB);
						break;
					case ADTYPE_ICON_L:
						adView = findViewById(R.id.layout_adIcon1l);
						break;
					case ADTYPE_ICON_R:
						adView = findViewById(R.id.layout_adIcon1r);
						break;
					case ADTYPE_ICON_BANNER:
						adView = findViewById(R.id.layout_adIcon2);
						break;
                    default:
                        adView = null;
                        break;
				}
				if (adView == null) break;
				// Slots set to ADKIND_OFF or an unlisted kind leave their view as it is.
				switch (adMakerType[type]) {
					case ADKIND_IMOBILE:
					case ADKIND_NEND:
					case ADKIND_ADFURI:
					case ADKIND_AMOAD:
					case ADKIND_ADMOB:
						Utils.trace(TAG, "hid:" + bannerHidden[type]);
						if (bDisp != 0 && bannerHidden[type]) {
							Utils.trace(TAG, "VISIBLE");
							adView.setVisibility(View.VISIBLE);
							bannerHidden[type] = false;
						} else if (bDisp == 0 && !bannerHidden[type]) {
							Utils.trace(TAG, "GONE");
							adView.setVisibility(View.GONE);
							bannerHidden[type] = true;
						}
						break;
				}
				break;
			case ADTYPE_INTERSTITIAL:
				Utils.trace(TAG, "ADTYPE_INTERSTITIAL:" + adMakerType[ADTYPE_INTERSTITIAL]);
				switch (adMakerType[ADTYPE_INTERSTITIAL]) {
					case ADKIND_IMOBILE:
						adIMobileInterstitial();
						break;
					case ADKIND_NEND:
						adNendInterstitial();
						break;
					case ADKIND_ADFURI:
						adAdfuriInterstitial();
						break;
					case ADKIND_IMOB_NEND:
						// imobileとnendを順番に広告を表示させる
						if (interstitialNendDisp || interstitialIMobileDisp) break;
						if (!interstitialFlg) {
							interstitialFlg = true;
							adNendInterstitial();
						} else {
							interstitialFlg = false;
							adIMobileInterstitial();
						}
						break;
					case ADKIND_ADMOB:
						adAdMobInterstitial();
						break;
				}
				break;
			case ADTYPE_MOVIE:
				if (adMakerType[ADTYPE_MOVIE] == ADKIND_ADFURI) {
					adAdfuriMovie();
					break;
				}
		}
	}
	/**
	 * Only traces the requested type.
	 */
	public void adSenseCtrl(int type)                            { Utils.trace(TAG,"adCtrl " + type); }

	/*******************************
	 * Google Analytics
	 *******************************/
	// For GoogleAnalytics
	public void sendGoogleAnalytics(String screen, String action) {
		// Sends the same screen and action to two places: a Google Analytics event with fixed
		// category and label, and a Firebase "select_content" event; firebase_analytics must be
		// assigned first.
		Utils.trace(TAG, "sendGoogleAnalytics:[" + screen + "] [" + action + "]");
		// Get tracker.
		Tracker t = ((Appli) getApplication()).getTracker(Appli.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName(screen);
		// Send an event.
		t.send(new HitBuilders.EventBuilder()
				.setCategory("Category")
				.setAction(action)
				.setLabel("label")
				.build());


		{
			Bundle params = new Bundle();
			params.putString("SCREEN", screen);  //パラメータ1 画面名を設定
			params.putString("ACTION", action);    //パラメータ2 アクションを設定
			firebase_analytics.logEvent("select_content", params);    //select_content：クリック&選択
		}
	}


	/*******************************
	 * SNS
	 *******************************/
	private Boolean isShareAppInstall(String pkgName){

		Boolean installFlg = false;
		try {
			// getApplicationInfo throws NameNotFoundException for a package that is not installed,
			// which becomes false.
			this.getPackageManager().getApplicationInfo( pkgName, PackageManager.GET_META_DATA);
			installFlg = true;

		} catch (PackageManager.NameNotFoundException e) {
			installFlg = false;
		}
		return installFlg;
	}

	public void sendFacebook(String txt, String url, Bitmap img) {
		sendShare(FACEBOOK_ID, txt, url, img);
	}
	public void sendTwitter(String txt, String url, Bitmap img) {
		sendShare(TWITTER_ID, txt, url, img);
	}

	// Shares to the app when it is installed, else opens its store page.
	private void sendShare(String pkgName, String txt, String url, Bitmap img) {
		if (!isShareAppInstall(pkgName)) {
			shareAppDl(pkgName);
			return;
		}
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setPackage(pkgName);
		i.setType("text/plain");
		// Text and link go together in EXTRA_TEXT, separated by one space.
		i.putExtra(Intent.EXTRA_TEXT, txt + " " + url);
		// With an image, the bitmap is inserted into MediaStore and its content Uri is sent as the
		// stream with read permission; the type changes to image/jpeg while the text extra stays.
		if (img != null) {
			i.setType("image/jpeg");
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), img, null, null)));
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		startActivity(i);
	}

	private void shareAppDl(String pkgName){
		// A market: URI is opened with ACTION_VIEW, so a store app that handles it shows the
		// package's page.
		Uri uri = Uri.parse("market://details?id=" + pkgName);
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(i);
	}

	private final String GMAIL_ID = "com.google.android.gm";
	private final String LINE_ID = "jp.naver.line.android";
	/**
	 * sendFacebook and sendTwitter target these package names, both as the share intent's package
	 * and as the store id when the app is missing.
	 */
	private final String FACEBOOK_ID = "com.facebook.katana";
	private final String TWITTER_ID = "com.twitter.android";
}
