/*
 * Stand-in for the app's native VPN engine (libnative_vpn), which can't be had. It holds only
 * the natives that the app reaches, each doing the plain thing.
 */
#include <jni.h>

/* The feedback helper process is not started: no pid. */
JNIEXPORT jint JNICALL Java_com_opera_max_vpn_NativeVPN_tryStartFeedbackProcess(JNIEnv *env, jclass cls,
        jstring dataDir, jstring packageName, jstring siteUrl, jboolean attachLogs, jstring annotation) {
    return -1;
}
