/*
 * Declares the bridge from Java into native code. Static native methods pass lifecycle, surface,
 * main-loop, text-field, alert, connection, tap, device-token, memory-warning and purchase events
 * to the native library, whose implementations are not written in Java. enableAppQuit and
 * eventBackToggle are the only methods with Java bodies, and they behave the same on every call.
 */
package jp.co.evmeto.appcore.proxy;

public abstract class Native {
	public static native void Init(String base_path);
	public static native void initWithFrame(int width, int height, int force_width, int force_height);
	public static native void Quit();
	public static native void mainloop();
    public static native void onSurfaceCreated();
	public static native void onSurfaceChanged(int width, int height, int force_width, int force_height);

	public static native boolean textFieldShouldBeginEditing(int textFieldId);
	public static native void textFieldDidBeginEditing(int textFieldId);
	public static native boolean textFieldShouldChangeCharactersInRange(int textFieldId, int location, int length,
            String replacementString);
	public static native boolean textFieldShouldReturn(int textFieldId);
	public static native void textFieldDidEndEditing(int textFieldId);
	
	public static native void willDismissWithButtonIndex(int buttonIndex);
	public static native void willPresentAlertView();

	public static native void didFailWithError(int connectionId, int errorCode, String errorDescription);
	public static native void didReceiveData(int connectionId, byte[] data);
	public static native void didReceiveResponse(int connectionId, int statusCode);
	public static native void connectionDidFinishLoading(int connectionId);

	/**
	 * Always returns true and makes no native call.
	 */
	public static boolean enableAppQuit() { return true; }
    /**
     * The body is empty, so the flag has no effect.
     */
    public static void eventBackToggle(boolean flag) {}

	public static native void handleTap(int counter, int x, int y);

	public static native void setDeviceToken(String deviceToken);
	public static native void applicationDidBecomeActive();
	public static native void applicationWillResignActive();
	public static native void applicationDidFinishLaunching();
	public static native void applicationWillTerminate();

	public static native void applicationDidReceiveMemoryWarning();
	
	public static native void purchaseDidFinish(String receiptJsonString);
	public static native void purchaseDidFailWithError(int errorCode, String errorDescription);
	
	public static native void productsRequestDidReceiveResponse(String response);

	public static native boolean DebugBuild();
}
