/*
 * Stand-in for the app's native crash handler library (libcrash_handler), which can't be had.
 * It holds only the natives that the app reaches: the umask/chmod helpers do the plain system
 * call, and the handler keeps no native crash data, so the Java crash path writes its own log.
 */
#include <jni.h>
#include <sys/stat.h>

#define ACH(name) Java_com_opera_max_crashhandler_swiggenerated_ACHJNI_##name

JNIEXPORT void JNICALL ACH(AndroidNativeUtils_1setUmask)(JNIEnv *env, jclass cls, jint mask) {
    umask((mode_t) mask);
}

JNIEXPORT void JNICALL ACH(AndroidNativeUtils_1callChmod)(JNIEnv *env, jclass cls, jstring path, jint mode) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p != NULL) {
        chmod(p, (mode_t) mode);
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
}

JNIEXPORT void JNICALL ACH(AndroidCrashHandler_1Create)(JNIEnv *env, jclass cls, jstring dir) {
}

JNIEXPORT void JNICALL ACH(AndroidCrashHandler_1HandleDumpOnDemand)(JNIEnv *env, jclass cls) {
}

JNIEXPORT jlong JNICALL ACH(AndroidCrashHandler_1GetCrashInfoList)(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jlong JNICALL ACH(AndroidCrashHandler_1GetMapInfoList)(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jlong JNICALL ACH(AndroidCrashHandler_1RegenerateMapInfoList)(JNIEnv *env, jclass cls) {
    return 0;
}
