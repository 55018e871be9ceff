/*
 * A static bridge that the native game layer calls for platform services: dialogs, text and image
 * bitmaps, file paths, time, HTTP, billing, preferences, notifications, media and ads. create must
 * run first, because it stores the activity and context, builds the Handler on the calling thread
 * and resets the shared drawing state; destory releases that state and nulls the activity so later
 * posted tasks do nothing. Work that touches the UI is posted to that Handler, and results go back
 * to native code through EventForNative.addQueue and Native callbacks. Decoded, mask, screenshot
 * and shared images live in one registry keyed by ever-increasing ids. Every text context shares
 * one large bitmap.
 */
package jp.co.evmeto.appcore.proxy;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.evmeto.appcore.AlarmReceiver;
import jp.co.evmeto.appcore.Define;
import jp.co.evmeto.appcore.MainActivity;
import jp.co.evmeto.appcore.MainGLSurfaceView;
import jp.co.evmeto.appcore.R;
import jp.co.evmeto.appcore.Utils;
import jp.co.evmeto.appcore.inab.util.Purchase;

/**
 * JavaUtil
 *
 */
abstract public class JavaUtil {
  /**
   * GL側JNI経由Java用ヘルパー
   * JavaUtil ユーティリティやC++から要求される処理を担当する
   *
   * 1. タイトル、メッセージ、複数のボタンを表示するアラートビュー
   * 2. URL ブラウザを開く
   * 3. HTTP GET や POST による通信
   */

  // ============================================================
  // メンバ変数、クラス変数

  // このクラス内ではログタグが長くなるので省略した物を定義
  private static final String TAG = "appcore/JavaUtil";

  // MediaPlayers
  private static MediaPlayers mps = new MediaPlayers();

  // Context / Activity
  private static MainActivity activity_;
  /**
   * The application context taken from the activity in create and nulled in destory. Several
   * posted tasks and the preference methods check it first, and return without doing anything when
   * it is null.
   */
  private static Context context_;

  /**
   * The dialog currently shown by openDialog or openNumInputDialog. It is set just after show, and
   * the dismiss listener clears it only while it still refers to the dismissed dialog.
   */
  private static AlertDialog alert_dialog_;
  /**
   * The index passed to Native.willDismissWithButtonIndex. It is 0 for cancel and for the default,
   * 1 for OK, or whatever value closeDialog was given.
   */
  private static int         alert_dialog_select_button_index_;
  /**
   * Text of the number dialog's edit field, refreshed after every change and returned by
   * getTextFieldString. Opening a number dialog resets it to an empty string.
   */
  private static String      alert_dialog_text_field_string_;
  /**
   * The bold typeface shared by the text Paint and by every button and view of both dialog kinds.
   */
  private static Typeface    typeface_;

  /**
   * Built in create with no Looper argument, so it runs posted work on the Looper of the thread
   * that called create.
   */
  private static Handler    handler_;

  /**
   * Lock held by createMediaPlayer and loadSoundPool, so two audio file loads never run at the
   * same time.
   */
  private static Object     file_read_sync_ = new Object();

  /**
   * One connection slot per uid, Define.NETCONN_MAX slots in all. getHttp, postHttp and cancelHttp
   * allocate the array on first use, and destory drops it.
   */
  private static AsyncHttp[] http_;

  private static Vibrator    vibrator_;

  // === CGContext ==============================================================
  // テキストを描画するビットマップ
  private static int     CGCONTEXT_TEXTURE_WIDTH = 2048;
  /**
   * Size of the single shared text bitmap. Anything a context draws beyond 2048 pixels in either
   * direction falls outside the bitmap.
   */
  private static int     CGCONTEXT_TEXTURE_HEIGHT = 2048;
  /**
   * The next id that createCGContext hands out. create resets it to 1, and it only counts up; ids
   * do not select a separate bitmap.
   */
  private static int     cg_context_idcount_;
  /**
   * One Paint shared by the measuring methods and drawString. Each of them sets the text size
   * before it measures, so a size left over from an earlier call does not change the result.
   */
  private static Paint   draw_string_paint_;
  /**
   * Canvas over cg_bitmap_, clipped to the size given to the latest createCGContext. drawString
   * and drawImage draw on it.
   */
  private static Canvas  cg_canvas_;
  /**
   * Allocated once, by the first createCGContext after create, then reused by every context.
   * destory recycles it.
   */
  private static Bitmap  cg_bitmap_;
  /**
   * Size of the latest context. drawString centres and right-aligns each line against the width.
   */
  private static int     cg_canvas_w_, cg_canvas_h_;

  // === UIImage ================================================================
  private static int     ui_image_idcount_;
  /**
   * Image registry keyed by ids taken from ui_image_idcount_, which create resets to 1. Methods
   * that return an id use -1 to mean failure.
   */
  private static SparseArray<Bitmap> ui_images_ = new SparseArray<Bitmap>();

  // === StopWatch ==============================================================
  private static SparseArray<Long> sw_start_times_ = new SparseArray<Long>(10);

  // === Date ===================================================================
  // 2001年＝2001/01/01 00:00:00 を基準とした時間
  // (unixtime=978307200:2001/01/01 00:00:00 (GMT))
  private static long    intervalFrom1970To2001;
  static {
    try {
      // Both dates are parsed in GMT, so the phone's zone can't shift either of them and the
      // difference is 11,323 days × 86,400,000 ms = 978,307,200,000 ms. If parsing throws, the
      // field stays 0 and timeIntervalSince2001 returns seconds since 1970.
      DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.JAPAN);
      format.setTimeZone(TimeZone.getTimeZone("GMT"));
      Date date2001 = format.parse("2001/01/01");
      Date date1970 = format.parse("1970/01/01");

      // 1970/01/1から2001/01/01までの時間
      intervalFrom1970To2001 = date2001.getTime() - date1970.getTime();
    } catch ( ParseException e ) {
      e.printStackTrace();
    }
  }

  // === Preference =============================================================
  private static Object sync_pref = new Object();

  // ============================================================
  // ライフサイクル

  /**
   * C++から呼ばれ環境を生成する
   */
  public static void create(MainActivity activity) {
    // The activity is stored first because the next line reads its application context from it. A
    // null activity therefore throws here.
    JavaUtil.activity_ = activity;
    JavaUtil.context_ = activity_.getApplicationContext();

    // Handler() with no argument needs a Looper on the current thread and throws without one. All
    // dialog, intent, clipboard, notification and ad work is posted here, so it runs on this
    // thread.
    handler_ = new Handler();

    vibrator_ = null;

    // Drops any earlier text bitmap so the next createCGContext allocates a new one, and restarts
    // context ids at 1.
    cg_canvas_ = null;
    cg_bitmap_ = null;
    cg_context_idcount_ = 1;

    // Empties the image registry and restarts image ids at 1.
    ui_images_.clear();
    ui_image_idcount_ = 1;

    // Anti-aliased Paint with the bold typeface, used for every string measurement and every
    // drawString call.
    draw_string_paint_ = new Paint();
    draw_string_paint_.setAntiAlias(true);
    typeface_ = Typeface.create( Typeface.DEFAULT_BOLD, Typeface.BOLD );
    draw_string_paint_.setTypeface( typeface_ );

    // Hands the activity to the media players, which all of the BGM and SE methods below delegate
    // to.
    mps.create(activity_);
  }

  /**
   * C++から呼ばれ環境を破棄する
   */
  public static void destory() {
    // Media is released first, while the activity and context are still set.
    mps.destory();

    // 通信キャンセル
    if (JavaUtil.http_ != null) {
      // Each active slot goes through cancelHttp, which kills the connection and nulls the slot.
      // The array itself is then dropped, so the next request allocates a new one.
      for (int i = 0; i < Define.NETCONN_MAX; ++i) {
        if (JavaUtil.http_[i] != null) {
          JavaUtil.cancelHttp(i);
        }
      }
      JavaUtil.http_ = null;
    }

    // Dismissing fires the dialog's dismiss listener, which queues a willDismissWithButtonIndex
    // callback for native code.
    if (alert_dialog_ != null) {
      alert_dialog_.dismiss();
    }

    cg_canvas_ = null;
    // Recycling frees the pixel memory. A Bitmap handed out earlier by getCGContextBitmap can no
    // longer be drawn after this.
    if (cg_bitmap_ != null) {
      cg_bitmap_.recycle();
      cg_bitmap_ = null;
    }

    // Every registered image is recycled before the registry is cleared.
    for (int i = 0; i < ui_images_.size(); i++ ) {
      ui_images_.valueAt(i).recycle();
    }
    ui_images_.clear();

    // After this the measuring and drawing methods need create to run again before they are used.
    typeface_ = null;
    draw_string_paint_ = null;

    // The activity and context are nulled last. Posted tasks that check them then return without
    // acting.
    activity_ = null;
    context_ = null;
  }

  /**
   * C++から呼ばれメディアをポーズする
   */
  public static void pause() {
    // Only traces and forwards to the media players; it does not check whether create has run.
    Utils.trace(TAG, "JU.pause");
    mps.pause();
  }

  /**
   * C++から呼ばれメディアをレジュームする
   */
  public static void resume() {
    Utils.trace(TAG, "JU.resume");
    // Does nothing before create or after destory, because context_ is null then.
    if (JavaUtil.context_ == null) {
      return;
    }
    mps.resume();
  }

  /**
   * C++から呼ばれフォーカスの変更を処理する
   * @param hasFocus true ゲームのメインウィンドウ上にいる
   * @param activity メインアクティビティ
   */
  public static void windowFocusChanged(boolean hasFocus, MainActivity activity) {
    Utils.trace(TAG, "JU.windowFocusChanged");
    // Forwards the focus change and the activity to the media players.
    mps.windowFocusChanged(hasFocus, activity);
  }

  // ============================================================
  // プログラムバージョン

  // プログラムのバージョン番号を返す
  // ゲーム中のバージョン番号表示や、C++からバージョン情報が要求されたときに使用する
  // (package_infoの情報を利用するので自動的に更新される)
  private static String getVersionName() {
    // Reads this package's own PackageInfo. If the lookup throws NameNotFoundException, the empty
    // string set just below is returned.
    PackageManager packageManager = context_.getPackageManager();
    String version_str = "";
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(context_.getPackageName(), PackageManager.GET_ACTIVITIES);
      version_str = packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    Utils.trace(TAG, "getVersionName :" + version_str);

    return version_str;
  }
  // プログラムのバージョン番号（AppStore等の公開単位）を返す
  public static String getClientVersion() {
    // 最初の空白より前の部分を返す
    String version_str    = getVersionName();
    // e.g. "1.2.0 beta" gives "1.2.0", and a name without a space is returned whole.
    int    point_index    = version_str.indexOf(' ');
    // With no space the whole name is returned, and nothing is traced.
    if (point_index == -1) {
      return version_str;
    }

    // 空白より前を切り抜いて返す
    String client_version = version_str.substring(0, point_index);

    // Traced only when the name was cut at a space.
    Utils.trace(TAG, "getClientVersion :" + client_version);

    return client_version;
  }

  // ============================================================
  // アプリ終了（Android検証用）
  public static void terminateAppllication() {
    // Ignored after destory; otherwise it asks the activity to finish through its requestFinish.
    if ( JavaUtil.activity_ != null ) {
      activity_.requestFinish();
    }
  }


  // ============================================================
  // 時間

  // 2001年1月1日 00:00:00 GMTからの経過時間を秒単位で返す
  public static double timeIntervalSince2001() {
    // getTime()は1970/01/01 00:00:00 UTCからの経過時刻(ミリ秒)
    Date now = new Date();      // システムの現在時刻(GMT/UTC)
    // Current milliseconds minus 978,307,200,000, then divided by 1000 to give seconds with a
    // millisecond fraction. For example, 978,307,260,500 ms gives 60.5.
    double interval = now.getTime() - intervalFrom1970To2001;
    interval /= 1000.0;
    return interval;
  }
  /**
   * Seconds since 1970 UTC, keeping milliseconds as the fraction; 1,500,000,000,123 ms gives
   * 1500000000.123.
   */
  public static double timeIntervalSince1970() {
    Date now = new Date();      // システムの現在時刻(GMT/UTC)
    double interval = now.getTime();
    interval /= 1000.0;
    return interval;
  }

  // 指定時刻(1970年からの経過秒)を指定タイムゾーンで年月日時分秒に分解して返す
  public static int[] getTimes( double now, String default_zone_name ) {

    // 基準となるTimeZoneの取得
    TimeZone default_zone = TimeZone.getTimeZone(default_zone_name);

    // TimeZone.getTimeZone falls back to GMT for an id it does not know, so an invalid zone name
    // yields GMT fields rather than an error.
    Calendar calender = Calendar.getInstance( default_zone );
    // The cast truncates toward zero, so 1.9999 seconds becomes 1999 ms.
    long now_long = (long)(now*1000.0);
    Date now_date = new Date( now_long );
    // Fields read after setTime are in the calendar's zone. Calendar months start at 0, so the +1
    // below makes January 1, and the array order is year, month, day, hour 0-23, minute, second.
    calender.setTime( now_date );

    // data格納
    int[] datas = { calender.get(Calendar.YEAR),
                    calender.get(Calendar.MONTH)+1,
                    calender.get(Calendar.DAY_OF_MONTH),
                    calender.get(Calendar.HOUR_OF_DAY),
                    calender.get(Calendar.MINUTE),
                    calender.get(Calendar.SECOND) };

    return datas;
  }

  /**
   * The inverse of getTimes: takes a 1-based month in the named zone and returns seconds since
   * 1970. For example, 2001,1,1,0,0,0,"GMT" gives 978307200.0. The default Calendar is lenient, so
   * out-of-range fields roll over; month 13 becomes January of the following year.
   */
  public static double getTimeInterval( int year, int month, int day, int hour, int min, int sec, String timezone_name ) {
    TimeZone default_zone = TimeZone.getTimeZone( timezone_name );
    Calendar calender = Calendar.getInstance( default_zone );
    calender.set( Calendar.YEAR, year );
    calender.set( Calendar.MONTH, month-1 );
    calender.set( Calendar.DAY_OF_MONTH, day );
    calender.set( Calendar.HOUR_OF_DAY, hour );
    calender.set( Calendar.MINUTE, min );
    calender.set( Calendar.SECOND, sec );
    // Without this the milliseconds of the moment getInstance was called would stay in the result,
    // and it would not be whole seconds.
    calender.set( Calendar.MILLISECOND, 0 );

    return calender.getTimeInMillis() * 0.001;
  }


  // ============================================================
  // テキスト
  // 文字列の表示幅をピクセル単位で返す
  public static int getStringWidth(String textStr, int sizePixel) {
    // The size is set on every call because drawString changes the same Paint.
    draw_string_paint_.setTextSize(sizePixel);
    // measureText returns a float; the cast drops the fraction, so 41.7 becomes 41.
    return (int)draw_string_paint_.measureText(textStr);
  }

  // 文字列の表示縦サイズをピクセル単位で返す
  public static int getStringHeight(String textStr, int sizePixel) {
    draw_string_paint_.setTextSize(sizePixel);
    // ascent is negative and descent positive, so their difference is the full line height. It
    // depends only on the size and typeface, not on which characters are passed.
    return (int)(draw_string_paint_.descent() - draw_string_paint_.ascent());
  }

  // ============================================================
  // ファイル系関連

  // ファイル参照時のルートパスを返す
  private static String getAppFileRootDir() {
    // Internal files directory, kept as the result when external storage is missing or the lookup
    // throws.
    File dir = context_.getFilesDir();
    // 例外が起きた時はgetFilesDir()を使う
    try {
      // 外部ストレージが使える場合は返す
      File dir2 = context_.getExternalFilesDir(null);
      // getExternalFilesDir returns null when shared storage is not available.
      if (dir2 != null) {
        dir = dir2;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The resource, document and application-support paths below are all built on this same root.
    return dir.getPath();
  }

  /**
   * C++から呼ばれ、現在の言語が日本語かどうかを返す
   */
  public static boolean isLanguageJapanese() {
    // True only for the exact ja_JP locale. Plain ja, or Japanese with another region, gives
    // false.
    return Locale.JAPAN.equals(Locale.getDefault());
  }

  // C++から呼ばれ、リソースフォルダのパスを返す
  public static String getResourcesDir() {
    // Only builds the path string; this method neither creates nor checks the directory.
    return (getAppFileRootDir() + File.separator +
        Define.RESOURCE_DIRNAME);
  }

  /**
   * Same root-plus-separator scheme, using Define.DOCUMENT_DIRNAME.
   */
  public static String getDocumentsDir() {
    return (getAppFileRootDir() + File.separator +
        Define.DOCUMENT_DIRNAME);
  }

  /**
   * C++から呼ばれ、ドキュメントフォルダを返す
   */
  public static String getApplicationSupportDir() {
    // Builds the path from Define.APPSUPPORT_DIRNAME on the same root.
    return (getAppFileRootDir() + File.separator +
        Define.APPSUPPORT_DIRNAME);
  }

  /**
   * C++から呼ばれ、ファイルが存在しているかどうかを調べる
   */
  public static boolean isFileExist(String filepath) {
    // A path that names a directory gives false.
    File file = new File( filepath );
    return (file.exists() && file.isFile());
  }

  // ============================================================
  // テキスト

  // テクスチャに描画するためのCGContextを生成する
  public static int createCGContext(int width, int height) {
    // The id is taken before anything is allocated. When setup fails the counter has still moved
    // on and -1 is returned.
    int context_id = cg_context_idcount_;
    ++cg_context_idcount_;
    try {
      // Allocated only the first time and then shared by every later context.
      if ( cg_bitmap_ == null ) {
        cg_bitmap_ = Bitmap.createBitmap(CGCONTEXT_TEXTURE_WIDTH, CGCONTEXT_TEXTURE_HEIGHT, Bitmap.Config.ARGB_8888 );
      }
      // A new Canvas is made each time, so the clip of the previous context does not carry over.
      cg_canvas_ = new Canvas(cg_bitmap_);
      // The clip limits both the clear and all later drawing to width by height from the top-left
      // corner.
      cg_canvas_.clipRect(0,0,width,height);
      // Clears only inside the clip, to fully transparent. Pixels outside it keep whatever earlier
      // contexts drew.
      cg_canvas_.drawColor( 0x00000000, PorterDuff.Mode.CLEAR );
      cg_canvas_w_ = width;
      cg_canvas_h_ = height;
    } catch (Exception ignore) {
      // Any Exception while allocating or setting up the canvas makes the id -1.
      context_id = -1;
    }

    return context_id;
  }
  // CGContextを破棄する
  public static void releaseCGContext(int context_id) {
	// context_id is not consulted. Only the canvas is dropped; the shared bitmap is kept for the
	// next context.
	cg_canvas_ = null;
  }

  public static Bitmap getCGContextBitmap(int context_id) {
	// Returns the same full 2048x2048 bitmap for any id. Outside the current clip it still holds
	// what earlier contexts drew.
	return  cg_bitmap_;
  }


  // ============================================================
  // 画像系関連

  // UIImage を生成する
  public static int createUIImage( byte[] image_data ) {
    // The id is reserved before decoding, so a failed decode still uses up an id.
    int image_id = ui_image_idcount_;
    ++ui_image_idcount_;
    try {
      // A null array throws here and is caught below, which gives -1.
      Bitmap bitmap = BitmapFactory.decodeByteArray( image_data, 0, image_data.length );

      // decodeByteArray returns null for data it cannot decode. Throwing sends that case to the
      // same -1 path as other failures.
      if ( bitmap == null ) {
        throw new RuntimeException("Invalid Image Data. id:" + image_id + ", length:" + image_data.length);
      }
      ui_images_.put(image_id, bitmap);
    }
    catch (Exception ignore) {
      image_id = -1;
    }

    return image_id;
  }
  // UIImage を破棄する
  public static void releaseUIImage( int image_id ) {
    // For an unknown id nothing is recycled and remove does nothing.
    Bitmap bmp = ui_images_.get(image_id);
    if ( bmp != null ){
      bmp.recycle();
    }
    ui_images_.remove(image_id);
  }
  // UIImageの幅を返す
  public static int getUIImageWidth( int image_id ) {
    // An unknown id gives 0.
    int ret = 0;
    Bitmap bitmap = ui_images_.get(image_id);
    if ( bitmap != null ) {
      ret = bitmap.getWidth();
    }

    return ret;
  }
  // UIImageの高さを返す
  public static int getUIImageHeight( int image_id ) {
    int ret = 0;
    Bitmap bitmap = ui_images_.get(image_id);
    if ( bitmap != null ) {
      ret = bitmap.getHeight();
    }
    return ret;
  }
  // UIImageのアルファ情報があるかどうかを返す
  public static boolean getUIImageHasAlpha( int image_id ) {
    boolean ret = false;
    Bitmap bitmap = ui_images_.get(image_id);
    if ( bitmap != null ) {
      ret = bitmap.hasAlpha();
    }
    return ret;
  }
  // UIImageの色情報があるかどうかを返す
  public static boolean getUIImageHasColor( int image_id ) {
    boolean ret = false;
    Bitmap bitmap = ui_images_.get(image_id);
    if ( bitmap != null ) {
      // ALPHA_8 is the only config counted as having no colour; an unknown id gives false.
      if ( !bitmap.getConfig().equals(Bitmap.Config.ALPHA_8) ) {
        ret = true;
      }
    }
    return ret;
  }

  // ============================================================
  // フレームバッファ/マスク系関連

  // 入力イメージのアルファ反転したイメージを返す
  public static int getUIImageMask( int image_id ) {
    // Stays -1 when the source id is not registered.
    int mask_id      = -1;
    Bitmap bitmap    = ui_images_.get(image_id);
    if ( bitmap != null ) {
      int width   = bitmap.getWidth();
      int height  = bitmap.getHeight();
      // Number of pixels, one int each in ARGB order.
      int bufferSize = width * height;

      // ピクセル単位で確保する
      int pixels[] = new int[bufferSize];
      int mask[]   = new int[bufferSize];
      // Bitmapからピクセルデータを取得する
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

      // ピクセルごとにアルファチャネルを反転し、色は白にする
      for(int i=0; i<bufferSize; ++i) {
        // Keeps only the alpha byte and inverts the whole word, so the RGB bits become white and
        // alpha becomes 255 minus the original. For example, 0x80FF0000 gives 0x7FFFFFFF, and an
        // opaque pixel becomes fully transparent white.
        mask[i] = ~(pixels[i] & 0xff000000);
      }

      // The mask is registered under a new id, and the source image stays registered.
      Bitmap maskimage = Bitmap.createBitmap(mask, width, height, Bitmap.Config.ARGB_8888 );

      mask_id = ui_image_idcount_;
      ++ui_image_idcount_;
      ui_images_.put(mask_id, maskimage);
    }
                                                            // IDを返す
    return mask_id;
  }
  // スクリーンショットを作成する ローカルファイルセーブではなく、UIImageIDを作成する
  public static int getUIImageScreen( int x, int y, int w, int h ) {

    // ゲームのSurfaceViewを取得し、キャプチャ済みならUIImageにする
    // 未取得ならキャプチャを要求して-1を返す
    int image_id = -1;
    // Works in two steps. While view.captured is null, the call only sets view.capture and returns
    // -1; a later call, once captured is set, registers that bitmap.
    MainGLSurfaceView view = activity_.findViewById(R.id.mainGLSurfaceView);
    if (view != null) {
      if ( view.captured != null ) {
        image_id = ui_image_idcount_;
        ++ui_image_idcount_;
        ui_images_.put(image_id, view.captured);
        // Nulling the field means the same Bitmap is never registered under two ids.
        view.captured = null;
      } else if (!view.capture) {
        view.capture = true;
      }
    }

    // IDを返す
    return image_id;
  }

  // ============================================================
  // 描画系関連

  // 文字列を描画し、表示サイズを返す
  public static int[] drawString( int context_id, float x, float y, String strings, float pixel, int align, float col_r, float col_g, float col_b, float col_a ) {
    // alignは 0:左寄せ 1:中央寄せ 2:右寄せ

    // 基準座標で文字列を描画する "\n"で改行する

    Canvas  canvas   = cg_canvas_;
    // Alignment is measured against the context width, while x shifts every line by the same
    // amount.
    int     canvas_w = cg_canvas_w_;
    // 改行で文字列を分割
    String strings_arr[] = strings.split("\n");
    // split drops trailing empty strings, so "a\n\n" gives one line and the height ignores
    // trailing newlines, while "" still gives one empty line.
    int linenum = strings_arr.length;


    // 文字サイズと色を設定
    draw_string_paint_.setTextSize(pixel);
    // Each 0 to 1 component is scaled to 0 to 255 and truncated, so 0.5 becomes 127.
    draw_string_paint_.setColor(Color.argb((int)(255.0f * col_a),(int)(255.0f * col_r),(int)(255.0f * col_g),(int)(255.0f * col_b)));

    float line_h = (draw_string_paint_.descent() - draw_string_paint_.ascent());
    // ascent is negative, so negating it gives the distance from a line's top to its baseline. y
    // therefore marks the top of the first line, not its baseline.
    float line_offset_y = -draw_string_paint_.ascent();
    float width = 0.0f;
    // The total height is one line height per split line.
    float height = line_h * linenum;
    float[] line_offset_x = new float[linenum];

    float[] line_w = new float[linenum];
    float w;
    for ( int i = 0; i < linenum; i++ )
    {
      w = draw_string_paint_.measureText(strings_arr[i]);
      line_w[i] = w;

      switch(align)
      {
      case 0: line_offset_x[i] = 0; break;
      // Centred in the context width; for a 200-pixel context and an 80-pixel line the offset is
      // 60.
      case 1: line_offset_x[i] = (canvas_w - w)/2.0f; break;
      case 2: line_offset_x[i] = canvas_w - w; break;
      // Any align value other than 0, 1 or 2 is drawn left-aligned.
      default:line_offset_x[i] = 0; break;
      }
    }

    // 文字列を描画
    String text;
    for ( int i = 0; i < linenum; i++ )
    {
      text = strings_arr[i];
      // Line i is drawn i line heights below the first line.
      canvas.drawText(text, x + line_offset_x[i], y + line_offset_y +  i * line_h, draw_string_paint_);
      // The width counts from the context's left edge and includes the align offset. A
      // right-aligned 80-pixel line in a 200-pixel context therefore reports 200.
      float nowWidth = line_offset_x[i] + line_w[i];
      if (width < nowWidth) {
        width = nowWidth;
      }
    }

    // Both sizes are rounded up, so 120.2 becomes 121.
    int[] larray = {(int)Math.ceil(width), (int)Math.ceil(height)};

    return larray;
  }

  // 画像を拡大率で描画する
  public static void drawImage( int context_id, int image_id, float scale ){

    // 引数の拡大率で入ってきているので、係数の変更は必要なし
    Canvas canvas = cg_canvas_;
    // An unknown id returns without drawing anything.
    Bitmap bitmap = ui_images_.get(image_id);
    if ( bitmap == null ) {
      return;
    }

    int w = bitmap.getWidth();
    int h = bitmap.getHeight();

    // The whole image is always drawn from the top-left corner of the context; only its size
    // changes.
    Rect src = new Rect( 0, 0, w, h );
    // Each side is rounded to the nearest pixel, so 100x50 at scale 1.5 becomes 150x75.
    int   scaled_w = Math.round(w * scale);
    int   scaled_h = Math.round(h * scale);
    Rect dst = new Rect( 0, 0, scaled_w, scaled_h);
    canvas.drawBitmap( bitmap, src, dst, null );
    // The source is recycled after this draw, so the same id cannot be drawn again. Its entry
    // stays in ui_images_ until releaseUIImage removes it.
    bitmap.recycle();
  }

  // ============================================================
  // ブラウザ・UI系

  /**
   * C++から呼ばれ、ブラウザ起動
   */
  // openURL
  public static void openURL(final String url)
  {
    // The intent is started on the Handler's thread. The activity is checked again inside the task
    // because destory may run before the task does.
    if (activity_ != null && handler_ != null) {
      handler_.post(new Runnable() {
        public void run() {
            if ( activity_ == null ) {
              return;
            }

            // Opens whatever app the system resolves for the URI's scheme.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData( Uri.parse(url) );
            activity_.startActivity(intent);
          }
        } );
    }
  }

  /**
   * Shows an alert whose buttons are omitted when their label is null. Native code hears
   * willPresentAlertView after the alert is shown, and willDismissWithButtonIndex when it closes.
   */
  public static void openDialog( final String _title,
                                 final String _message,
                                 final String _cancel_label,
                                 final String _ok_label,
                                 final boolean indicator ) {

    Utils.trace(TAG, "openDialog("+_title+", "+_message+")");
    // Does nothing before create or after destory.
    if ((activity_ == null) || (handler_ == null) ) {
      return;
    }

    // 前回のダイアログが残っていた場合に備えて事前にクローズ
    closeDialog(0);
    final Runnable task = new Runnable() {
      public void run() {
        // ダイアログを開く
        if ( (context_ == null) || (activity_ == null) ) {
          return;
        }
        AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(activity_);
        if (_title != null) {
          alert_dialog_builder.setTitle(_title);
        }
        if (_message != null) {
          alert_dialog_builder.setMessage(_message);
        }
        // Not cancelable, so the back key and outside touches do not close it. Only a button,
        // closeDialog or a dismiss does.
        alert_dialog_builder.setCancelable(false);
        if (_cancel_label != null) {
          alert_dialog_builder.setNegativeButton(_cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which ) {
              // An AlertDialog button dismisses the dialog after its click handler returns, so the
              // dismiss listener reports this 0.
              alert_dialog_select_button_index_ = 0;
            }
          } );
        }
        if (_ok_label != null) {
          alert_dialog_builder.setPositiveButton(_ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which ) {
              // OK is reported as 1 through the same dismiss path.
              alert_dialog_select_button_index_ = 1;
            }
          } );
        }
        final AlertDialog dialog = alert_dialog_builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
          @Override
          public void onDismiss(final DialogInterface dialog) {
            // Read at dismiss time, so a dialog opened before the queued task runs cannot reset it.
            final int button_index = alert_dialog_select_button_index_;
            final Runnable task = new Runnable() {
              public void run() {
                Native.willDismissWithButtonIndex(button_index);
              }
            }
            ;
            // Native code is told through the event queue rather than called directly from the UI
            // thread.
            EventForNative.addQueue(task);
            // Cleared so closeDialog, openIME and closeIME become no-ops until the next dialog is
            // shown; a dialog dismissed after the next one was shown leaves that one in place.
            if (alert_dialog_ == dialog) {
              alert_dialog_ = null;
            }
          }
        }
        );
        // フォントのみカスタムする
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            Button button[] = new Button[3];
            AlertDialog alertDialog = (AlertDialog) dialog;
            // 各ボタンを取得
            button[0] = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            button[1] = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button[2] = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // 各ボタンのフォントを変更
            for( int i=0; i<3; i++ ) {
              button[i].setTypeface(typeface_);
            }
            // アラートダイアログ内のViewをすべてtypeface指定
            Window window = alertDialog.getWindow();
            if( window!=null ) {
              Utils.setViewTypefaceChildren( context_, window.getDecorView(), typeface_ );
            }
          }
        }
        );

        // Reset before show, so a dismiss with no button pressed reports 0.
        alert_dialog_select_button_index_ = 0;
        // ダイアログ表示
        dialog.show();
        // From here on, closeDialog, openIME and closeIME act on this dialog.
        alert_dialog_ = dialog;
        // ハンドラへタスク登録
        EventForNative.addQueue(
          new Runnable() {
            public void run(){
              // Queued only after show, so native code hears about the alert once it is on screen.
              Native.willPresentAlertView();
            }
          } );
      }
    }
    ;

    // The whole build-and-show sequence runs on the Handler's thread.
    handler_.post(task);
  }

  /**
   * Same button and dismiss protocol as openDialog, plus an edit field from
   * R.layout.num_input_dialog. Native code vets each change through the text watcher and decides
   * through the editor action whether a submit closes the dialog.
   */
  public static void openNumInputDialog( final String _title,
                                         final String _message,
                                         final String _cancel_label,
                                         final String _ok_label ) {
    Utils.trace(TAG, "openNumInputDialog("+_title+", "+_message+")");

    if ((activity_ == null) || (handler_ == null))
    {
      return;
    }

    // 前回のダイアログが残っていた場合に備えて事前にクローズ
    closeDialog(0);
    final Runnable task = new Runnable() {
      public void run() {

        // ダイアログを開く
        if ( (context_ == null) || (activity_ == null) )
        {
          return;
        }

        LayoutInflater inflater = activity_.getLayoutInflater();
        View view = inflater.inflate(R.layout.num_input_dialog, null);

        final EditText edit = view.findViewById(R.id.edit);

        AlertDialog.Builder alert_dialog_builder = new AlertDialog.Builder(activity_);
        alert_dialog_builder.setView(view);
        if (_title != null) {
          alert_dialog_builder.setTitle(_title);
        }
        if (_message != null) {
          TextView message = view.findViewById(R.id.message);
          // The message goes into the layout's own TextView rather than the builder's message
          // area.
          message.setText(_message);
        }
        alert_dialog_builder.setCancelable(false);
        if (_cancel_label != null) {
          alert_dialog_builder.setNegativeButton(_cancel_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which ) {
              alert_dialog_select_button_index_ = 0;
            }
          } );
        }
        if (_ok_label != null) {
          alert_dialog_builder.setPositiveButton(_ok_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which ) {
              alert_dialog_select_button_index_ = 1;
            }
          } );
        }
        final AlertDialog dialog = alert_dialog_builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
          @Override
          public void onDismiss(final DialogInterface dialog) {
            final int button_index = alert_dialog_select_button_index_;
            final Runnable task = new Runnable() {
              public void run() {
                Native.willDismissWithButtonIndex(button_index);
              }
            }
            ;
            EventForNative.addQueue(task);
            if (alert_dialog_ == dialog) {
              alert_dialog_ = null;
            }
          }
        }
        );

        // フォントのみカスタムする
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
          @Override
          public void onShow(DialogInterface dialog) {
            Button button[] = new Button[3];
            AlertDialog alertDialog = (AlertDialog) dialog;
            // 各ボタンを取得
            button[0] = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            button[1] = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            button[2] = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // 各ボタンのフォントを変更
            for( int i=0; i<3; i++ ) {
              button[i].setTypeface(typeface_);
            }
            // アラートダイアログ内のViewをすべてtypeface指定
            Window window = alertDialog.getWindow();
            if( window!=null ) {
              Utils.setViewTypefaceChildren( context_, window.getDecorView(), typeface_ );
            }
            // onShow is delivered through the dialog's handler after show returns, by which time
            // alert_dialog_ refers to this dialog, so openIME can find the edit field.
            openIME();
          }
        }
        );

        alert_dialog_select_button_index_ = 0;
        // Cleared so getTextFieldString does not return the previous dialog's input.
        alert_dialog_text_field_string_ = "";
        // ダイアログ表示
        dialog.show();
        alert_dialog_ = dialog;

        // エディタのアクションでボタンを押したことにしてダイアログを閉じる
        edit.setOnEditorActionListener(
          new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
              // Any editor action other than unspecified (0) counts as a submit.
              if( (actionId & EditorInfo.IME_MASK_ACTION) != 0
                  || (event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER) ){
                // OKにする
                if (_ok_label != null) {
                  // A submit counts as OK when there is an OK button, otherwise as cancel. With
                  // neither button the index stays as it was.
                  alert_dialog_select_button_index_ = 1;
                }
                else if ( _cancel_label != null ) {
                  alert_dialog_select_button_index_ = 0;
                }
                // 閉じてよいかをネイティブ側に問い合わせる
                boolean ok_exit = false;
                // Every native text callback in this dialog is made while holding the Native.class
                // lock.
                synchronized( Native.class ) {
                  // The dialog closes only when native code returns true; otherwise it stays open
                  // with the text as typed.
                  ok_exit = Native.textFieldShouldReturn(0);
                }
                if( ok_exit ){
                  dialog.dismiss();
                }
              }
              // Returning true consumes every action, matched or not, so the IME's default
              // handling never runs.
              return true;
            }
          }
         );

        // 数字のみアラートで生文字入力用
        edit.addTextChangedListener(new TextWatcher() {
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            Utils.trace(TAG, "onTextChanged("+s.toString()+", start: "+start+", before: "+before+", count: "+count+")");

            boolean change_ok = false;
            synchronized( Native.class ) {
              // Passes where the change starts, how many characters were inserted and the full new
              // text.
              change_ok = Native.textFieldShouldChangeCharactersInRange( 0, start, count, s.toString() );
            }
            if( !change_ok ){
              // 削除
              edit.getText().delete( start, start+count );
            }
          }
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            Utils.trace(TAG, "beforeTextChanged("+s.toString()+", start: "+start+", count: "+count+", after: "+after+")");
            synchronized( Native.class ) {
              // Called before every change, not only the first one.
              Native.textFieldDidBeginEditing(0);
            }
          }
          public void afterTextChanged(Editable s) {
            Utils.trace(TAG, "afterTextChanged(" + s.toString() + ")");
            synchronized( Native.class ) {
              // Called after every change; the field's text is then saved for getTextFieldString.
              Native.textFieldDidEndEditing(0);
            }
            alert_dialog_text_field_string_ = s.toString();
          }
        });

        // ハンドラへタスク登録
        EventForNative.addQueue(
          new Runnable() {
            public void run(){
              Native.willPresentAlertView();
              // Queued together with the presentation notice, once the dialog has been shown.
              Native.textFieldShouldBeginEditing(0);
            }
          } );

        // 少し待ってから入力欄にフォーカスを要求する
        handler_.postDelayed( new Runnable() {
          public void run(){
            // Runs on the same Handler 500 ms after it was scheduled, once the dialog is on
            // screen.
            edit.requestFocusFromTouch();
          }
        }, 500 );

      }
    }
    ;

    handler_.post(task);
  }

  /**
   * The index is set just before dismiss, so the dismiss listener reports it to native code.
   */
  public static void closeDialog(final int _select_button_index) {
    if ((activity_ == null) || (handler_ == null)) {
      return;
    }

    final Runnable task = new Runnable() {
      public void run() {
        // With no dialog open this does nothing, and nothing is reported.
        if (alert_dialog_ == null) {
          return;
        }
        alert_dialog_select_button_index_ = _select_button_index;
        alert_dialog_.dismiss();
      }
    }
    ;

    handler_.post(task);
  }

  public static String getTextFieldString() {
    // Still returns the last dialog's text after it has closed, until a new number dialog clears
    // it.
    return alert_dialog_text_field_string_;
  }

  /**
   * Only the number dialog's layout has R.id.edit, so with a plain alert, or with no dialog open,
   * nothing happens.
   */
  public static void closeIME() {
    if( alert_dialog_!=null ) {
      View view = alert_dialog_.findViewById( R.id.edit );
      if( view!=null ) {
        // HIDE_NOT_ALWAYS hides the keyboard only if the user did not open it explicitly.
        InputMethodManager inputMethodManager = (InputMethodManager)context_.getSystemService( Context.INPUT_METHOD_SERVICE );
        inputMethodManager.hideSoftInputFromWindow( view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
      }
    }
  }

  public static void openIME() {
    if( alert_dialog_!=null ) {
      View view = alert_dialog_.findViewById( R.id.edit );
      if( view!=null ) {
        InputMethodManager inputMethodManager = (InputMethodManager)context_.getSystemService( Context.INPUT_METHOD_SERVICE );
        // SHOW_IMPLICIT marks this as an implicit request rather than one the user made
        // explicitly.
        inputMethodManager.showSoftInput( view, InputMethodManager.SHOW_IMPLICIT );
      }
    }
  }

  public static void setClipboard(final String str) {
    if (handler_ == null) {
      return;
    }
    handler_.post(new Runnable() {
      public void run() {
        if ( context_ == null ) {
          return;
        }
        // クリップボードに文字列をコピー
        ClipboardManager clipboard = (ClipboardManager) context_.getSystemService(Context.CLIPBOARD_SERVICE);
        // Plain-text clip labelled "text", set on the Handler's thread.
        ClipData clip = ClipData.newPlainText("text", str);
        clipboard.setPrimaryClip(clip);
      }
    });
  }

  // 評価ページへ飛ぶ インテント設定
  public static void openReviewPage(final String str) {
    if (activity_ != null && handler_ != null) {
      handler_.post(new Runnable() {
        public void run() {
            if ( activity_ == null ) {
              return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = "market://details?id=" + str;
            intent.setData( Uri.parse(url) );
            activity_.startActivity(intent);
          }
        } );
    }
  }


  // ============================================================
  // HTTP

  // 指定のURLへGET通信を開始する
  // 返り値はAsyncHttp.get()の結果
  public static boolean getHttp(int uid, String url, int rangeFrom, int rangeTo, int timeout_sec) {
    boolean result = false;
    if (http_ == null) {
      // uid indexes the array, so it must be 0 to NETCONN_MAX-1.
      http_ = new AsyncHttp[Define.NETCONN_MAX];
    }
    // 既に同じuidの通信があるなら上書き
    cancelHttp(uid);
    http_[uid] = new AsyncHttp(context_, uid);
    if (http_[uid] != null) {
      // Returns whatever AsyncHttp.get returns; the range and timeout are passed through
      // unchanged.
      result = http_[uid].get(url, rangeFrom, rangeTo, timeout_sec);
    }

    return result;
  }

  // 指定のURLへPOST通信を開始する
  // 返り値はAsyncHttp.post()の結果
  public static boolean postHttp(int uid, String url, byte[] data, int timeout_sec) {
    boolean result = false;
    if (http_ == null) {
      http_ = new AsyncHttp[Define.NETCONN_MAX];
    }
    // 既に同じuidの通信があるなら上書き
    cancelHttp(uid);
    http_[uid] = new AsyncHttp(context_, uid);
    if (http_[uid] != null) {
      // Returns whatever AsyncHttp.post returns for the body and timeout.
      result = http_[uid].post(url, data, timeout_sec);
    }

    return result;
  }

  // HTTP関係
  public static void cancelHttp(int uid) {
    // Allocates the array when needed, so a cancel before any request does not fail on a null
    // array.
    if (JavaUtil.http_ == null) {
      JavaUtil.http_ = new AsyncHttp[Define.NETCONN_MAX];
    }
    if (http_[uid] != null) {
      // The connection is killed, then the slot is nulled so it can be reused.
      http_[uid].kill();
      http_[uid] = null;
    }
  }

  // ============================================================
  // GoogleInAppBilling

  // 商品の情報を取得し、キャッシュしておく
  public static void requestProductData(String items_stream) {
    if (activity_ == null || items_stream == null) {
      return;
    }
  	// "/" separates the ids, so "coin_100/coin_500" gives two. Empty ids between two slashes are
  	// kept, while trailing empty ones are dropped.
  	String[] array = items_stream.split("/");
    activity_.requestProductData(array);
  }

  // 商品を購入する
  public static void purchase(String iafid, String baseprice) {
    if (activity_ == null) {
      return;
    }
    if (iafid == null || baseprice == null) {
      return;
    }
    // Runs only when both arguments are non-null.
    activity_.purchase(iafid,baseprice);
  }

  // 購入処理の後期化
  public static void consumePurchase(final String receite) {
    if (activity_ == null) {
      return;
    }
    // Only the activity is checked; the receipt is passed through as given.
    activity_.consumePurchase(receite);
  }

  // 消費されていないレシートの値を返す
  public static String resumeReceite() {
    String receite = null;
    if (activity_ == null) {
      return receite;
    }
    // Returns null after destory, and otherwise whatever the activity returns.
    receite = activity_.resumeReceite();
    return receite;
  }

  // 商品の名前を取得する
  public static String getProductItemName(int index) {
    String item_name = null;
    if (activity_ != null) {
      // The product at this index is read from the activity's SKU details.
      item_name =  activity_.getProductItemSkuDetail(index).getTitle();
      // " ("以降にアプリ名が続いているので切り取っておく
      final int titlelen = item_name.indexOf(" (");
      if (titlelen != -1) {
        // Cuts the title at " (", so "Gem Pack (My Game)" becomes "Gem Pack"; a title without " ("
        // is kept whole.
        item_name = item_name.substring(0, titlelen);
      }
    }
    return item_name;
  }
  // 商品の値段を取得する
  public static String getProductItemPrice(int index) {
    String item_price = null;
    if (activity_ != null) {
      // The price string is returned as the SKU details give it, without parsing.
      item_price =  activity_.getProductItemSkuDetail(index).getPrice();
    }
    return item_price;
  }

  // ============================================================
  // GooglePlay / オーダーID

  // 乱数から、UUIDを返す
  public static String genUUID() {
    // A random UUID in its standard 36-character text form.
    String uuid = UUID.randomUUID().toString();
    Utils.trace(TAG, "genUUID() uuid: " + uuid);

    return uuid;
  }

  public static void putPreferencesString(String keyName,String value)
  {
    if(context_ == null) {
      return;
    }
    // SharedPreferencesからputする
    synchronized(sync_pref) {
      try {
        // commit writes synchronously, and the sync_pref lock keeps a get and a put from
        // interleaving.
        SharedPreferences settings = context_.getSharedPreferences(Define.PREFERENCES_NAME,Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // With SharedPreferences, a null value removes the key; clearPurchaseLog depends on this.
        editor.putString(keyName,value);
        editor.commit();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static String getPreferencesString(String keyName)
  {
    if(context_ == null) {
      return null;
    }
    // SharedPreferencesからgetする
    synchronized(sync_pref) {
      String getText = null;
      try {
        SharedPreferences settings = context_.getSharedPreferences(Define.PREFERENCES_NAME,Context.MODE_PRIVATE);
        // A missing key gives null.
        getText = settings.getString(keyName,null);
        return getText;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return getText;
    }
  }

  public static String getPurchaseLog()
  {
    // The whole log is one string stored under the key "purchase_log".
    return JavaUtil.getPreferencesString("purchase_log");
  }

  public static void putPurchaseLog(String offerId,String released,String timestamp,String receipt)
  {
    // ログの生成
    SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS Z", Locale.JAPANESE);
    Date nowDate = new Date();
    String dateString1 = dateFormat1.format(nowDate);

    StringBuilder bufString = new StringBuilder(1024);
    bufString.append(dateString1);
    // Null fields are skipped along with their commas, so positions shift. Offer "X", released
    // null and timestamp "T" give "<time>,X,T;".
    if(offerId != null) {
      bufString.append(",");
      bufString.append(offerId);
    }
    if(released != null) {
      bufString.append(",");
      bufString.append(released);
    }
    if(timestamp != null) {
      bufString.append(",");
      bufString.append(timestamp);
    }
    if(receipt != null) {
      bufString.append(",");
      bufString.append(receipt);
    }
    bufString.append(';');

    // 合計が10240文字を超える場合は追記しない
    String prefString = JavaUtil.getPurchaseLog();
    if (prefString != null) {
      int length = prefString.length();
      // Checks the stored length plus the new record, without the joining newline. Once the total
      // would pass 10240, new records are dropped and the stored log is kept; 10,200 stored plus a
      // 50-character record is rejected.
      if (length + bufString.length() > 10240) {
        Utils.warn(TAG, "[WARNING] purchase log size over. length: " + length);
        return;
      }
    }

    // プレファレンスに登録
    StringBuilder totalString = new StringBuilder();
    if (prefString != null) {
      // Records are joined with "\n", so each stored record ends in ";" followed by a newline.
      totalString = totalString.append(prefString).append("\n");
    }
    totalString.append(bufString);
    JavaUtil.putPreferencesString("purchase_log",totalString.toString());
  }

  public static void clearPurchaseLog()
  {
    // Passing null removes the key, so getPurchaseLog then returns null.
    JavaUtil.putPreferencesString("purchase_log",null);
  }

  // OrderIDを返す
  public static String getPurchaseOrderId(String signLine) {
    String orderId = null;
    try {
      // Any exception while building the Purchase or reading its order id makes the result null.
      Purchase purchase = new Purchase(null, signLine, null);
      orderId = purchase.getOrderId();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return orderId;
  }

  // ============================================================
  // 通知

  public static void cancelAllNotifications() {
    if (handler_ == null) {
      return;
    }
    handler_.post(new Runnable() {
      public void run() {
        if (handler_ == null || activity_ == null) {
          return;
        }
        // Clears alarms through AlarmReceiver on the Handler's thread, once the activity has been
        // checked.
        AlarmReceiver.cancelAll(activity_);
      }
    });
  }

  public static void scheduleNotification( double alarm_time, String timezone_name, final String txt ) {

    if (handler_ == null) {
      return;
    }

    // 基準となるTimeZoneの取得
    TimeZone default_zone = TimeZone.getTimeZone(timezone_name);

    Calendar calender = Calendar.getInstance( default_zone );
    long now_long = (long)(alarm_time*1000.0);
    calender.setTimeInMillis( now_long ); // TimeZoneは取得時にセットされている前提

    // setTimeInMillis and getTimeInMillis round-trip the same instant, and the zone does not
    // change it. 1000.5 seconds gives 1,000,500 ms.
    final long time_ms = calender.getTimeInMillis();
    handler_.post(new Runnable() {
      public void run() {
        if (handler_ == null || activity_ == null) {
          return;
        }
        // Passes the absolute millisecond time, the text and 0 to AlarmReceiver.
        AlarmReceiver.setAlarmDelayedNotification(activity_, time_ms, txt, 0);
      }
    } );
  }


  // ============================================================
  // ストップウォッチ関連

  public static void startSW(int num) {
    // Any earlier value for num is overwritten, so starting again discards the previous
    // measurement.
    sw_start_times_.put(num, Long.valueOf(0));
    // nanoTime is monotonic and not wall-clock time, so only differences between readings are
    // meaningful.
    Long time = System.nanoTime();
    sw_start_times_.put(num, time);
  }
  public static long splitSW(int num) {
    Long time_stop = System.nanoTime();
    Long time_from = sw_start_times_.get(num);
    // num must have been started first. For an unknown num, get returns null and unboxing it
    // throws NullPointerException.
    return (time_stop - time_from);
  }
  public static long stopSW(int num) {
    Long time_stop = System.nanoTime();
    Long time_from = sw_start_times_.get(num);
    Long ret = (time_stop - time_from);
    // The start time is replaced by the elapsed nanoseconds, so getSW returns the elapsed time
    // after a stop, but the raw start reading before one.
    sw_start_times_.put(num, ret);
    return ret;
  }
  public static long getSW(int num) {
    return sw_start_times_.get(num);
  }

  // ============================================================
  // メディア系 BGM・SE

  // BGM系処理

  // 再生中のBGMを全て止める
  public static void stopAllMedia() {
    mps.stopAllMedia();
  }
  // BGMを生成
  public static int createMediaPlayer(String audio_filename) {
    // ファイル読み込みは同期しておく
    synchronized(file_read_sync_) {
      // The load runs under the file lock and returns the id that MediaPlayers gives.
      return mps.createMediaPlayer(audio_filename);
    }
  }
  // BGMを破棄
  public static void releaseMediaPlayer(int mediaplayerid) {
    mps.releaseMediaPlayer(mediaplayerid);
  }
  // BGMを再生
  public static void startMediaPlayer(int mediaplayerid) {
    mps.startMediaPlayer(mediaplayerid);
  }
  // BGMを停止
  public static void stopMediaPlayer(int mediaplayerid) {
    mps.stopMediaPlayer(mediaplayerid);
  }
  // BGMを一時停止
  public static void pauseMediaPlayer(int mediaplayerid) {
    mps.pauseMediaPlayer(mediaplayerid);
  }
  // BGMが再生中かどうかを返す
  public static boolean isPlayingMediaPlayer(int mediaplayerid) {
    return mps.isPlayingMediaPlayer(mediaplayerid);
  }
  // BGMのループ再生を設定
  public static void setLoopMediaPlayer(int mediaplayerid, boolean loop_flag) {
    mps.setLoopMediaPlayer(mediaplayerid, loop_flag);
  }
  // BGMのボリュームを設定
  public static void setVolumeMediaPlayer(int mediaplayerid, float volume) {
    mps.setVolumeMediaPlayer(mediaplayerid, volume);
  }
  // 何もしない
  public static void prepareMediaPlayer(int mediaplayerid) {
  }


  // SE系処理

  // ファイルをロード
  public static int loadSoundPool(String audio_filename, int total_count) {
    // ファイル読み込みは同期しておく
    synchronized(file_read_sync_) {
      // Same file lock as BGM loading; returns the index that MediaPlayers gives.
      return mps.loadSoundPool(audio_filename, total_count);
    }
  }
  // ロードしておいた音声データを再生
  public static void playSoundPool(int index, float volume, int loop_flag) {
    // volume and loop_flag are passed through to MediaPlayers unchanged.
    mps.playSoundPool(index,volume,loop_flag);
  }
  // ロードしておいた音声データの音量を変更（音のインデックス）
  public static void setVolumeSoundPool(int index, float volume) {
    mps.setVolumeSoundPool(index,volume);
  }
  // ロードしておいた音声データを無限ループ設定（音のインデックス）
  public static void setLoopSoundPool(int index, int loop_flag) {
    mps.setLoopSoundPool(index,loop_flag);
  }
  // ロードしておいた音声データをアンロード
  public static void unloadSoundPool(int index) {
    mps.unloadSoundPool(index);
  }
  // SoundPoolの音声データが再生中かどうかを返す
  public static boolean isPlayingSoundPool(int index) {
    return mps.isPlayingSoundPool(index);
  }

  // 振動処理（何もしない）
  public static void vibrate(final int millisecond) {
  }


  // ============================================================
  // SDK系

  public static void initSDK() {
    // Like the other SDK calls, it runs on the Handler's thread and checks the activity again,
    // because destory may run before the task.
    if (activity_ != null && handler_ != null) {
      handler_.post(new Runnable() {
        public void run() {
          if (activity_ != null) {
            activity_.initSDK();
          }
        } } );
    }
  }
  public static void initAd(final int[] _data) {
    if (activity_ != null && handler_ != null) {
      handler_.post(new Runnable() {
        public void run() {
          if (activity_ != null) {
            activity_.initAd(_data);
          }
        } } );
    }
  }

  public static void setAdRect(final int _num, final int _x, final int _y, final int _w, final int _h) {
    if (activity_ != null && handler_ != null) {
      handler_.post( new Runnable() {
        public void run() {
          if (activity_ != null) {
            activity_.setAdRect(_num, _x, _y, _w, _h);
          }
        } } );
    }
  }

  public static int adInterstitialDisp(final int adtype) {
    if (activity_ != null)
    {
      // Returns 1 when any of the five interstitial flags on the activity is set; these flags are
      // read on the calling thread.
      if( activity_.interstitialNendDisp    || activity_.interstitialIMobileDisp   ||
          activity_.interstitialAdfuriDisp  || activity_.interstitialAdMobDisp     ||
          activity_.interstitialAMoAdDisp ) {
        return 1;
      } else {
        return 0;
      }
    }
    return 0;
  }

  public static int adMovieDisp(final int adtype) {
    int ret = 0;
    if (activity_ != null) {
      // The flags add up as bits, so displayable and loaded together give 1 + 4 = 5.
      if( activity_.movieAdfuriDisp  ) ret += 1;        // bit0 表示可否
      if( activity_.movieDispComp    ) ret += 2;        // bit1 広告表示完了フラグ
      if( activity_.movieAdfuriLoaded) ret += 4;        // bit2 広告の読み込み完了フラグ
      if( activity_.movieAdfuriFinish) ret += 8;        // bit3 広告の終了フラグ
    }
    return ret;
  }

  public static void adSenseCtrlDisp(final int _adtype, final int _disp) {
    if (activity_ != null && handler_ != null) {
      handler_.post(new Runnable() {
        public void run() {
          if (activity_ != null) {
            activity_.adSenseCtrlDisp(_adtype,_disp);
          }
        } } );
    }
  }

  public static void adSenseCtrl(final int _type) {
    if (activity_ != null && handler_ != null) {
      handler_.post(new Runnable() {
        public void run() {
          if (activity_ != null) {
            activity_.adSenseCtrl(_type);
          }
        } } );
    }
  }

  public static void sendGoogleAnalytics(final String _scr, final String _act) {
    if (activity_ != null && handler_ != null) {
      handler_.post(new Runnable() {
        public void run() {
          if (activity_ != null) {
            activity_.sendGoogleAnalytics(_scr, _act);
          }
        } } );
    }
  }

  public static void sendFacebook(final String _txt, final String _url, final int img) {
    if (activity_ != null && handler_ != null) {
      // The image leaves the registry on the calling thread before posting, so its id is gone at
      // once. The activity's send method must be done with the bitmap when it returns, because the
      // bitmap is recycled right after; an unknown id passes null.
      final Bitmap _bitmap = ui_images_.get(img);
      ui_images_.remove(img);
      handler_.post(new Runnable() {
        public void run() {
          if (activity_ != null) {
            activity_.sendFacebook(_txt, _url, _bitmap);
          }
          if (_bitmap != null) {
            _bitmap.recycle();
          }
        } } );
    }
  }

  public static void sendTwitter(final String _txt, final String _url, final int img) {
    if (activity_ != null && handler_ != null) {
      // Same hand-off as sendFacebook: the id is removed now, and the bitmap is recycled after the
      // activity's call returns.
      final Bitmap _bitmap = ui_images_.get(img);
      ui_images_.remove(img);
      handler_.post(new Runnable() {
        public void run() {
          if (activity_ != null) {
            activity_.sendTwitter(_txt, _url, _bitmap);
          }
          if (_bitmap != null) {
            _bitmap.recycle();
          }
        } } );
    }
  }

  // 他アプリのインストール有無を調べる
  public static boolean isAppliInstalled( final String scheme )
  {
    Utils.trace(TAG, "isAllpiInstalled:[" + scheme + "]");
    // Returns false before create or after destory.
    if (activity_ == null || handler_ == null )
    {
      return false;
    }

    boolean _check = false;

    try {
      PackageManager pm = activity_.getPackageManager();
      // The argument is looked up as a package name; getApplicationInfo throws
      // NameNotFoundException when no such package is installed.
      pm.getApplicationInfo(scheme, PackageManager.GET_META_DATA);
      _check = true;
      Utils.trace( TAG, "found:[" + scheme + "]" );
    } catch (PackageManager.NameNotFoundException ex) {
      Utils.trace( TAG, "not found:[" + scheme + "]" );
    }

    return _check;
  }

  // 現在のネットワーク状況を返す（常に2）
  public static int getActiveNetwork( )
  {
    return 2;
  }
}
