/*
 * Stand-in for the native game engine (libjniproxy), which can't be had here.
 * It implements every native method of jp.co.evmeto.appcore.proxy.Native and logs each call
 * through android.util.Log with the tag "jniproxy" and its arguments (strings as given, byte
 * arrays as their length), so a run shows what reached the engine. The textField* questions
 * answer true and DebugBuild false. It drives nothing by itself.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void trace(JNIEnv *env, const char *fmt, ...)
{
	char buf[4096];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(buf, sizeof(buf), fmt, ap);
	va_end(ap);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
	jstring tag = (*env)->NewStringUTF(env, "jniproxy");
	jstring msg = (*env)->NewStringUTF(env, buf);
	(*env)->CallStaticIntMethod(env, log, d, tag, msg);
	(*env)->DeleteLocalRef(env, msg);
	(*env)->DeleteLocalRef(env, tag);
	(*env)->DeleteLocalRef(env, log);
}

/* Logs "name(text)" for one string argument, or "name(lead, text)" when lead is given. */
static void trace_string(JNIEnv *env, const char *name, const char *lead, jstring s)
{
	const char *c = s != NULL ? (*env)->GetStringUTFChars(env, s, NULL) : "(null)";
	trace(env, lead != NULL ? "%s(%s, %s)" : "%s(%s%s)", name, lead != NULL ? lead : "", c);
	if (s != NULL) {
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_jp_co_evmeto_appcore_proxy_Native_##name
#define NOARGS(name) NATIVE(void, name)(JNIEnv *env, jclass cls) { trace(env, #name "()"); }

NATIVE(void, Init)(JNIEnv *env, jclass cls, jstring base_path)
{
	trace_string(env, "Init", NULL, base_path);
}

NATIVE(void, initWithFrame)(JNIEnv *env, jclass cls, jint width, jint height, jint force_width, jint force_height)
{
	trace(env, "initWithFrame(%d, %d, %d, %d)", width, height, force_width, force_height);
}

NATIVE(void, onSurfaceChanged)(JNIEnv *env, jclass cls, jint width, jint height, jint force_width, jint force_height)
{
	trace(env, "onSurfaceChanged(%d, %d, %d, %d)", width, height, force_width, force_height);
}

NOARGS(Quit)
NOARGS(mainloop)
NOARGS(onSurfaceCreated)
NOARGS(willPresentAlertView)
NOARGS(applicationDidBecomeActive)
NOARGS(applicationWillResignActive)
NOARGS(applicationDidFinishLaunching)
NOARGS(applicationWillTerminate)
NOARGS(applicationDidReceiveMemoryWarning)

NATIVE(jboolean, textFieldShouldBeginEditing)(JNIEnv *env, jclass cls, jint id)
{
	trace(env, "textFieldShouldBeginEditing(%d)", id);
	return JNI_TRUE;
}

NATIVE(void, textFieldDidBeginEditing)(JNIEnv *env, jclass cls, jint id)
{
	trace(env, "textFieldDidBeginEditing(%d)", id);
}

NATIVE(jboolean, textFieldShouldChangeCharactersInRange)(JNIEnv *env, jclass cls, jint id, jint location, jint length, jstring replacement)
{
	char lead[64];
	snprintf(lead, sizeof(lead), "%d, %d, %d", id, location, length);
	trace_string(env, "textFieldShouldChangeCharactersInRange", lead, replacement);
	return JNI_TRUE;
}

NATIVE(jboolean, textFieldShouldReturn)(JNIEnv *env, jclass cls, jint id)
{
	trace(env, "textFieldShouldReturn(%d)", id);
	return JNI_TRUE;
}

NATIVE(void, textFieldDidEndEditing)(JNIEnv *env, jclass cls, jint id)
{
	trace(env, "textFieldDidEndEditing(%d)", id);
}

NATIVE(void, willDismissWithButtonIndex)(JNIEnv *env, jclass cls, jint index)
{
	trace(env, "willDismissWithButtonIndex(%d)", index);
}

NATIVE(void, didFailWithError)(JNIEnv *env, jclass cls, jint id, jint code, jstring description)
{
	char lead[64];
	snprintf(lead, sizeof(lead), "%d, %d", id, code);
	trace_string(env, "didFailWithError", lead, description);
}

NATIVE(void, didReceiveData)(JNIEnv *env, jclass cls, jint id, jbyteArray data)
{
	trace(env, "didReceiveData(%d, %d)", id, data != NULL ? (*env)->GetArrayLength(env, data) : -1);
}

NATIVE(void, didReceiveResponse)(JNIEnv *env, jclass cls, jint id, jint status)
{
	trace(env, "didReceiveResponse(%d, %d)", id, status);
}

NATIVE(void, connectionDidFinishLoading)(JNIEnv *env, jclass cls, jint id)
{
	trace(env, "connectionDidFinishLoading(%d)", id);
}

NATIVE(void, handleTap)(JNIEnv *env, jclass cls, jint state, jint x, jint y)
{
	trace(env, "handleTap(%d, %d, %d)", state, x, y);
}

NATIVE(void, setDeviceToken)(JNIEnv *env, jclass cls, jstring token)
{
	trace_string(env, "setDeviceToken", NULL, token);
}

NATIVE(void, purchaseDidFinish)(JNIEnv *env, jclass cls, jstring receipt)
{
	trace_string(env, "purchaseDidFinish", NULL, receipt);
}

NATIVE(void, purchaseDidFailWithError)(JNIEnv *env, jclass cls, jint code, jstring description)
{
	char lead[32];
	snprintf(lead, sizeof(lead), "%d", code);
	trace_string(env, "purchaseDidFailWithError", lead, description);
}

NATIVE(void, productsRequestDidReceiveResponse)(JNIEnv *env, jclass cls, jstring response)
{
	trace_string(env, "productsRequestDidReceiveResponse", NULL, response);
}

NATIVE(jboolean, DebugBuild)(JNIEnv *env, jclass cls)
{
	trace(env, "DebugBuild()");
	return JNI_FALSE;
}
