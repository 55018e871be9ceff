/*
 * Compile-time constants shared across the app: debug switches, preference keys, frame pacing,
 * reference screen sizes, and directory and built-in data file names.
 */
package jp.co.evmeto.appcore;

/**
	Global constant definitions
 */
public interface Define {
	
    public static final boolean DEBUG				   = false;
    public static final boolean DEBUG_SOUND_TEST  	   = false;
    public static final byte[]  RECEIPT_ENCRYPT_KEY    = "RECEIPT_ENCRYPT_KEY_PLACEHOLDER".getBytes();
    public static final String PREFERENCES_NAME 	   = "pref";
    public static final String PURCHASE_LOG_KEY 	   = "purchase_log";
    public static final String RECEIPT_BACKUP_KEY 	   = "receipt_backup";
    public static final int  FPS 					   = 60;
    /**
     * 1000/60 truncated; UpdateThread waits at least this long between render requests, giving at
     * most about 62.5 requests per second.
     */
    public static final int  FPS_MS					   = 16;
    public static final int	 NETCONN_MAX			   = 20;
    public static final int  IPHONE5_SCREEN_WIDTH      = 640;
    public static final int  IPHONE5_SCREEN_HEIGHT 	   = 1136;
    /**
     * The float casts avoid integer division, which would yield 0; the portrait ratio is about
     * 0.563.
     */
    public static final float IPHONE5_SCREEN_ASPECT_RATIO  = (float)IPHONE5_SCREEN_WIDTH / (float)IPHONE5_SCREEN_HEIGHT;
    public static final int  IPAD_SCREEN_WIDTH         = 1024;
    public static final int  IPAD_SCREEN_HEIGHT        = 768;
    /**
     * Landscape ratio, about 1.333.
     */
    public static final float IPAD_SCREEN_ASPECT_RATIO = (float)IPAD_SCREEN_WIDTH / (float)IPAD_SCREEN_HEIGHT;
    
    public static final String RESOURCE_DIRNAME        	  = "resources";
    public static final String DOCUMENT_DIRNAME          = "documents";
    /**
     * Same name as DOCUMENT_DIRNAME, so both resolve to one directory.
     */
    public static final String APPSUPPORT_DIRNAME        = "documents";
    public static final String BUILTIN_FILENAME1     	 = "data_phn_0.dat";
    public static final String BUILTIN_FILENAME2     	 = "data_jp_ph5_1.dat";
    public static final String BUILTIN_FILENAME2E        = "data_en_ph5_1.dat";
    public static final boolean USE_EXTERNAL_STORAGE	 = true;
	
}
