/*
 * Static helpers for the app: finding a view's ancestor by id, trimming strings, hex and Base64
 * encoding, MD5 hashing, Blowfish encryption, reading the screen's rotation state, applying a
 * typeface through a view tree, and building an intent that starts this app's launcher activity.
 * The methods share no state apart from the log tag. The MD5 and Blowfish helpers print a caught
 * exception and return null instead of throwing, so callers must check the result for null.
 */
package jp.co.evmeto.appcore;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

	private static String TAG = "appcore/Utils";

	public static void trace(String tag) {
	}

	public static void trace(String tag, String s)
	{
	}

	public static void warn(String tag, String s)
	{
	}

	/**
	 * Writes s to the Android log at error level under the given tag.
	 */
	public static void err(String tag, String s)
	{
		Log.e(tag, s);
	}

	/**
	 * Searches the view's ancestors, starting at its parent rather than at the view itself, and
	 * returns the nearest ViewGroup whose id equals id. It returns null for a null view, when no
	 * ancestor matches, or when the walk reaches a parent that is not a ViewGroup.
	 */
	public static ViewGroup findViewByIdUP(View view, int id)
	{
		if( view == null ) {
			return null;
		}
		ViewGroup parent = null;
		try {
			// If a parent is not a ViewGroup, this cast or the one in the loop throws
			// ClassCastException, which ends the search with a null result.
			parent = (ViewGroup)view.getParent();
			while( parent != null ) {
				if( parent.getId() == id ) {
					break;
				}
				parent = (ViewGroup)parent.getParent();
			}
		}
		catch (ClassCastException e) {
			e.printStackTrace();
			parent = null;
		}
		return parent;
	}

	/**
	 * Strips only trailing space characters, not tabs or other whitespace. For example, "ab  "
	 * counts n down from 4 to 2 and returns "ab". An all-space string returns "".
	 */
	public static String trimTrail(String s)
	{
		int n = s.length();
		for( int i = s.length()-1; i >= 0; i-- ) {
			if( s.charAt(i) != ' ' ) {
				break;
			}
			n--;
		}
		return s.substring(0,n);
	}

	/**
	 * Renders each byte as two lowercase hex digits, so the output is always twice the array's
	 * length. An empty array gives "".
	 */
	public static String bytesToString(byte[] bytes)
	{
		int numBytes = bytes.length;

		StringBuffer buffer = new StringBuffer(numBytes * 2);
		for (int i = 0; i < numBytes; i++) {
			// The byte is sign-extended before the shift, so the 0x0F mask is what isolates the
			// high nibble. For byte -1 (0xFF): -1 >>> 4 is 0x0FFFFFFF, and masking gives 15, which
			// becomes 'f'. The low nibble also gives 'f', so the result is "ff".
			buffer.append(Character.forDigit((bytes[i] >>> 4) & 0x0F, 16));
			buffer.append(Character.forDigit(bytes[i] & 0x0F, 16));
		}
		return buffer.toString();
	}

	/**
	 * Hashes the string's bytes in the platform default charset, so the same text can hash
	 * differently where that charset differs.
	 */
	public static byte[] md5(String s)
	{
		return md5(s.getBytes());
	}

	public static byte[] md5(byte[] buf)
	{
		return md5(new ByteArrayInputStream(buf));
	}

	/**
	 * Feeds the stream to the digest in chunks of up to 32 KB until read returns -1, then returns
	 * the 16-byte digest. The stream is left open for the caller. A missing algorithm or a read
	 * error returns null.
	 */
	public static byte[] md5(InputStream is)
	{
		byte[] dst = null;
		try {
			MessageDigest messagedigest = MessageDigest.getInstance("MD5");
			byte[] buff = new byte[32768];

			int size;
			while (true) {
				size = is.read(buff);
				if (size == -1) {
					break;
				}
				messagedigest.update(buff, 0, size);
			};

			dst = messagedigest.digest();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		trace(TAG, "md5 dst:" + (dst != null ? Utils.bytesToString(dst) : null));
		return dst;
	}

	/**
	 * Base64.DEFAULT wraps the output with line breaks and adds a trailing newline. decodeBase64
	 * uses the same flag and accepts that form.
	 */
	public static String encodeBase64(byte[] src_data)
	{
        return Base64.encodeToString(src_data, Base64.DEFAULT);
	}

	public static byte[] decodeBase64(String b64)
	{
        return Base64.decode(b64, Base64.DEFAULT);
	}

	/**
	 * Encrypts with the provider's default mode and padding for "Blowfish". decodeBlowfish must
	 * use the same key bytes to reverse it. Any failure, such as an unusable key length, returns
	 * null.
	 */
	public static byte[] encodeBlowfish(byte[] keybytes, byte[] src_data)
	{
		byte[] dst_data = null;
	    SecretKeySpec key = new SecretKeySpec(keybytes, "Blowfish");
	    Cipher cipher;
	    try {
	    	cipher = Cipher.getInstance("Blowfish");
	    	cipher.init(Cipher.ENCRYPT_MODE, key);
		    dst_data = cipher.doFinal(src_data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	    return dst_data;
	}

	public static byte[] decodeBlowfish(byte[] keybytes, byte[] src_data)
	{
		byte[] dst_data = null;
	    SecretKeySpec key = new SecretKeySpec(keybytes, "Blowfish");
	    Cipher cipher;
	    try {
	    	cipher = Cipher.getInstance("Blowfish");
	    	cipher.init(Cipher.DECRYPT_MODE, key);
		    dst_data = cipher.doFinal(src_data);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	    return dst_data;
	}

	/**
	 * Returns true when the system auto-rotate setting is 0 (off). It returns false when rotation
	 * is on or the setting cannot be found.
	 */
	public static boolean isDisplayRotationLock(Context context)
	{
        try {
			if( Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0 ) {
				return true;
			}
			return false;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A rotation of 180 or 270 degrees counts as reversed. A rotation of 0 or 90 returns false.
	 */
	public static boolean isDisplayReverse(Context context)
	{
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    Display disp = wm.getDefaultDisplay();
        switch (disp.getRotation()) {
        case Surface.ROTATION_180 :
        case Surface.ROTATION_270 :
            return true;
        }
        return false;
	}

	/**
	 * Views that are not a TextView, EditText or Button are left unchanged.
	 */
	public static void setViewTypeface(Context context, View v, Typeface tp)
	{
		if( v instanceof TextView ) {
			TextView tv = (TextView)v;
			tv.setTypeface(tp);
		}
		else if( v instanceof EditText ) {
			EditText et = (EditText)v;
			et.setTypeface(tp);
		}
		else if( v instanceof Button ) {
			Button btn = (Button)v;
			btn.setTypeface(tp);
		}
	}

	/**
	 * Recurses through nested ViewGroups and sets the typeface only on leaf views. The root view
	 * itself is never changed, so a non-group root is a no-op, as is any null argument.
	 */
	public static void setViewTypefaceChildren(Context context, View v, Typeface tp)
	{
		if( context == null || v == null || tp == null ) {
			return;
		}
		if( v instanceof ViewGroup ) {
			ViewGroup group = (ViewGroup)v;
			for( int i = 0; i < group.getChildCount(); i++ ) {
				View child = group.getChildAt(i);
				if( child == null ) {
					continue;
				}
				if( child instanceof ViewGroup ) {
					setViewTypefaceChildren(context, child, tp);
				}
				else {
					setViewTypeface(context, child, tp);
				}
			}
		}
	}

	/**
	 * Builds a launcher intent aimed at this app's own launcher activity. FLAG_ACTIVITY_NEW_TASK
	 * lets a non-activity context start it, and RESET_TASK_IF_NEEDED brings an existing task to
	 * the front.
	 */
	public static Intent getRunIntent(Context context)
	{
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		i.setClassName(context.getPackageName(), getLauncherActivityName(context));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		return i;
	}

	/**
	 * Queries this package for MAIN/LAUNCHER activities and returns the class name of the first
	 * match, or null if the package has none.
	 */
	public static String getLauncherActivityName(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.setPackage(context.getPackageName());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
		if( resolveInfoList.size() > 0 ) {
			ResolveInfo r = resolveInfoList.get(0);
			return r.activityInfo.name;
		}
		return null;
	}
}
