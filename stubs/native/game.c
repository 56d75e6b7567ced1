/*
 * STAND-IN for the native game engine (libgame and libplatformcommonopensl), which is not part of
 * this repository and is not rebuilt. It implements every native method of
 * com.privevia.game.NativeLib and com.zenradex.niko.FortuneNetworkLib and only logs each call,
 * with its arguments, through android.util.Log.i under the tag "NativeLib". openSLCreate returns 0.
 * The pom compiles this file into both library names that NativeLib loads.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void log_text(JNIEnv *env, const char *text)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return; /* exception pending */
    jmethodID mid = (*env)->GetStaticMethodID(env, log, "i",
                                              "(Ljava/lang/String;Ljava/lang/String;)I");
    if (mid == NULL) return;
    jstring tag = (*env)->NewStringUTF(env, "NativeLib");
    jstring msg = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, mid, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void log_call(JNIEnv *env, const char *format, ...)
{
    char buf[1024];
    va_list args;
    va_start(args, format);
    vsnprintf(buf, sizeof buf, format, args);
    va_end(args);
    log_text(env, buf);
}

/* Copies a Java string into buf ("null" for null); returns buf. */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

#define NATIVE(name) JNIEXPORT void JNICALL Java_com_privevia_game_NativeLib_##name

NATIVE(create)(JNIEnv *env, jclass c) { log_call(env, "create()"); }
NATIVE(init)(JNIEnv *env, jclass c, jint w, jint h, jint rotation, jint glVersion)
{
    log_call(env, "init(%d, %d, %d, %d)", w, h, rotation, glVersion);
}
NATIVE(step)(JNIEnv *env, jclass c) { log_call(env, "step()"); }
NATIVE(onSystemEvent)(JNIEnv *env, jclass c, jint e) { log_call(env, "onSystemEvent(%d)", e); }
NATIVE(updateScreenSize)(JNIEnv *env, jclass c, jint w, jint h)
{
    log_call(env, "updateScreenSize(%d, %d)", w, h);
}
NATIVE(updateOrientation)(JNIEnv *env, jclass c, jint o) { log_call(env, "updateOrientation(%d)", o); }
NATIVE(destroy)(JNIEnv *env, jclass c) { log_call(env, "destroy()"); }
NATIVE(onTouchEvent)(JNIEnv *env, jclass c, jint pointerId, jint motion, jint x, jint y)
{
    log_call(env, "onTouchEvent(%d, %d, %d, %d)", pointerId, motion, x, y);
}
NATIVE(onAccelerometer)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z)
{
    log_call(env, "onAccelerometer(%.3f, %.3f, %.3f)", x, y, z);
}
NATIVE(onKeyDown)(JNIEnv *env, jclass c, jint key) { log_call(env, "onKeyDown(%d)", key); }
NATIVE(onKeyUp)(JNIEnv *env, jclass c, jint key) { log_call(env, "onKeyUp(%d)", key); }
NATIVE(tapjoyProductDownloaded)(JNIEnv *env, jclass c, jint request, jstring product, jint status)
{
    char p[256];
    log_call(env, "tapjoyProductDownloaded(%d, %s, %d)", request, str(env, product, p, sizeof p), status);
}
JNIEXPORT jint JNICALL Java_com_privevia_game_NativeLib_openSLCreate(JNIEnv *env, jclass c)
{
    log_call(env, "openSLCreate()");
    return 0;
}
NATIVE(inAppBillingBillingSupported)(JNIEnv *env, jclass c, jboolean result)
{
    log_call(env, "inAppBillingBillingSupported(%s)", result ? "true" : "false");
}
NATIVE(inAppBillingRestoreTransactionsResponse)(JNIEnv *env, jclass c, jint error)
{
    log_call(env, "inAppBillingRestoreTransactionsResponse(%d)", error);
}
NATIVE(inAppBillingPurchaseResponse)(JNIEnv *env, jclass c, jstring message, jint status)
{
    char m[256];
    log_call(env, "inAppBillingPurchaseResponse(%s, %d)", str(env, message, m, sizeof m), status);
}
NATIVE(inAppBillingPurchaseStateChange)(JNIEnv *env, jclass c, jint state, jstring product,
                                        jstring order, jstring payload, jstring signedData)
{
    char p[256], o[256], d[256], s[256];
    log_call(env, "inAppBillingPurchaseStateChange(%d, %s, %s, %s, %s)", state,
         str(env, product, p, sizeof p), str(env, order, o, sizeof o),
         str(env, payload, d, sizeof d), str(env, signedData, s, sizeof s));
}

JNIEXPORT void JNICALL
Java_com_zenradex_niko_FortuneNetworkLib_httpResponseReceived(JNIEnv *env, jclass c, jint listener,
                                                              jbyteArray bytes, jint length)
{
    char *text = malloc((size_t) length + 1);
    if (text == NULL) return;
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) text);
    text[length] = '\0';
    size_t size = strlen(text) + 64;
    char *line = malloc(size);
    if (line != NULL) {
        snprintf(line, size, "httpResponseReceived(%d, %s, %d)", listener, text, length);
        log_text(env, line);
        free(line);
    }
    free(text);
}

JNIEXPORT void JNICALL
Java_com_zenradex_niko_FortuneNetworkLib_errorReceived(JNIEnv *env, jclass c, jint listener,
                                                       jstring error)
{
    char e[256];
    log_call(env, "errorReceived(%d, %s)", listener, str(env, error, e, sizeof e));
}
