/*
 * Stand-in for the game's native SWF engine, libnative-wol (loaded by
 * jp.co.evbelio.wol.gl2.BladeGL2JNILib). The real renderer is not rebuilt:
 * each JNI function accepts its arguments (null strings and a null
 * AssetManager included) and draws nothing; play returns 0.
 */
#include <jni.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_jp_co_evbelio_wol_gl2_BladeGL2JNILib_##name

FN(void, init)(JNIEnv *env, jclass cls, jobject am, jboolean lowLatency, jint depthStencilBits) {}
FN(void, resize)(JNIEnv *env, jclass cls, jint width, jint height) {}
FN(jint, play)(JNIEnv *env, jclass cls, jstring swf, jstring option, jstring mode, jint layout,
               jstring params, jstring flashVars) { return 0; }
FN(void, stop)(JNIEnv *env, jclass cls, jint mode) {}
FN(void, replay)(JNIEnv *env, jclass cls) {}
FN(void, label)(JNIEnv *env, jclass cls, jstring label) {}
FN(void, variables)(JNIEnv *env, jclass cls, jstring vars) {}
FN(void, render)(JNIEnv *env, jclass cls, jboolean rendering) {}
FN(void, touchesBegan)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {}
FN(void, touchesMoved)(JNIEnv *env, jclass cls, jfloat x, jfloat y) {}
FN(void, touchesEnded)(JNIEnv *env, jclass cls) {}
FN(void, touchesCancelled)(JNIEnv *env, jclass cls) {}
FN(void, pause)(JNIEnv *env, jclass cls) {}
FN(void, prepare)(JNIEnv *env, jclass cls) {}
FN(void, destroy)(JNIEnv *env, jclass cls) {}
FN(void, backKeyDown)(JNIEnv *env, jclass cls) {}
