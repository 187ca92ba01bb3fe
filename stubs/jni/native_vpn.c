/*
 * Stand-in for the app's native VPN engine (libnative_vpn), which can't be had. It holds only
 * the natives that the app reaches, each doing the plain thing.
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <net/if.h>
#include <netdb.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

/* The feedback helper process is not started: no pid. */
JNIEXPORT jint JNICALL Java_com_opera_max_vpn_NativeVPN_tryStartFeedbackProcess(JNIEnv *env, jclass cls,
        jstring dataDir, jstring packageName, jstring siteUrl, jboolean attachLogs, jstring annotation) {
    return -1;
}

/* What the control messages have set so far; written out on a diagnostics request. */
struct loop_state {
    char server[256];
    int video_quality;
    int direct;
    int turbo;
    int server_reachable;
    int blocked_uids;
    int app_map_entries;
    int direct_packages;
    int int_value;
    int toggle;
    int switch_on;
};

/*
 * Where the host gives a temporary file for a pipe (Robolectric's ParcelFileDescriptor.createPipe),
 * the end of the file is only as far as the writer has got: the write end is open while another
 * descriptor of this process still has the file open for writing.
 */
static int writer_open(int fd) {
    struct stat self, other;
    struct dirent *entry;
    DIR *dir;
    int open = 0;
    if (fstat(fd, &self) != 0 || !S_ISREG(self.st_mode) || (dir = opendir("/proc/self/fd")) == NULL)
        return 0;
    while (!open && (entry = readdir(dir)) != NULL) {
        int other_fd = atoi(entry->d_name), flags;
        if (entry->d_name[0] == '.' || other_fd == fd || fstat(other_fd, &other) != 0)
            continue;
        flags = fcntl(other_fd, F_GETFL);
        open = other.st_dev == self.st_dev && other.st_ino == self.st_ino
                && flags != -1 && (flags & O_ACCMODE) != O_RDONLY;
    }
    closedir(dir);
    return open;
}

/* Reads exactly n bytes: 1 when done, 0 at end of input before the first byte, -1 otherwise. */
static int read_full(int fd, void *buf, size_t n) {
    size_t got = 0;
    while (got < n) {
        ssize_t r = read(fd, (char *) buf + got, n - got);
        if (r < 0 && errno == EINTR)
            continue;
        /* A file with its writer still open: wait for more, as a pipe's read would. Once the
         * writer is closed, all it wrote is there and the next read gives it. */
        if (r == 0 && writer_open(fd)) {
            usleep(10000);
            continue;
        }
        if (r == 0)
            r = read(fd, (char *) buf + got, n - got);
        if (r <= 0)
            return (r == 0 && got == 0) ? 0 : -1;
        got += (size_t) r;
    }
    return 1;
}

static int read_int(int fd, int32_t *value) {
    return read_full(fd, value, sizeof(*value)) == 1;
}

/* A 4-byte length and that many bytes, as a NUL-terminated string the caller frees. */
static char *read_string(int fd) {
    int32_t len;
    char *s;
    if (!read_int(fd, &len) || len < 0 || (s = malloc((size_t) len + 1)) == NULL)
        return NULL;
    if (len > 0 && read_full(fd, s, (size_t) len) != 1) {
        free(s);
        return NULL;
    }
    s[len] = '\0';
    return s;
}

/* Skips count ints; 1 when all were read. */
static int skip_ints(int fd, int32_t count) {
    int32_t v;
    for (; count > 0; count--)
        if (!read_int(fd, &v))
            return 0;
    return count == 0;
}

/* Opens a TCP connection to "host:port" within 5 seconds: 1 when the server answers. */
static int server_reachable(const char *address) {
    char host[256];
    const char *colon = strrchr(address, ':');
    struct addrinfo hints, *res, *ai;
    int ok = 0;
    size_t len = colon != NULL ? (size_t) (colon - address) : strlen(address);
    if (len >= sizeof(host))
        return 0;
    memcpy(host, address, len);
    host[len] = '\0';
    memset(&hints, 0, sizeof(hints));
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, colon != NULL ? colon + 1 : "443", &hints, &res) != 0)
        return 0;
    for (ai = res; ai != NULL && !ok; ai = ai->ai_next) {
        int s = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (s < 0)
            continue;
        fcntl(s, F_SETFL, fcntl(s, F_GETFL) | O_NONBLOCK);
        if (connect(s, ai->ai_addr, ai->ai_addrlen) == 0) {
            ok = 1;
        } else if (errno == EINPROGRESS) {
            struct pollfd p = { s, POLLOUT, 0 };
            int err = 0;
            socklen_t errlen = sizeof(err);
            ok = poll(&p, 1, 5000) == 1 && getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &errlen) == 0 && err == 0;
        }
        close(s);
    }
    freeaddrinfo(res);
    return ok;
}

/* Calls a static void up-call of NativeVPN; 0 when it threw (the exception goes back to Java). */
static int up_call(JNIEnv *env, jclass cls, const char *name) {
    jmethodID method = (*env)->GetStaticMethodID(env, cls, name, "()V");
    if (method == NULL)
        return 0;
    (*env)->CallStaticVoidMethod(env, cls, method);
    return !(*env)->ExceptionCheck(env);
}

/* With the network up, the server connection is tried and its outcome reported. */
static int report_turbo(JNIEnv *env, jclass cls, struct loop_state *st) {
    st->server_reachable = st->turbo && server_reachable(st->server);
    return up_call(env, cls, st->server_reachable ? "notifyTurboConnectionSucceeded" : "notifyTurboConnectionFailed");
}

static void write_diagnostics(const char *path, const struct loop_state *st) {
    char tmp[4096];
    FILE *f;
    if (snprintf(tmp, sizeof(tmp), "%s.tmp", path) >= (int) sizeof(tmp) || (f = fopen(tmp, "w")) == NULL)
        return;
    fprintf(f, "server=%s\nserver_reachable=%d\nturbo=%d\ndirect=%d\nvideo_quality=%d\n"
            "blocked_uids=%d\napp_map_entries=%d\ndirect_packages=%d\nint_value=%d\ntoggle=%d\nswitch=%d\n",
            st->server, st->server_reachable, st->turbo, st->direct, st->video_quality,
            st->blocked_uids, st->app_map_entries, st->direct_packages, st->int_value, st->toggle, st->switch_on);
    fclose(f);
    rename(tmp, path);
}

/*
 * Reads the control messages of VpnController from the monitor pipe (tag byte, then the fields
 * the NativeVPN encoders write, native byte order) until the pipe reaches end of input. Returns
 * false, so the loop is restarted, only on a broken message or an up-call that threw.
 */
JNIEXPORT jboolean JNICALL Java_com_opera_max_vpn_NativeVPN_runLoop(JNIEnv *env, jclass cls,
        jint tun, jint monitor, jstring dataDir, jint videoQuality, jint lastCheck, jboolean direct,
        jboolean turboOn, jboolean optimizeVideo, jboolean optedIn, jstring serverAddress) {
    struct loop_state st;
    const char *server;
    memset(&st, 0, sizeof(st));
    server = serverAddress != NULL ? (*env)->GetStringUTFChars(env, serverAddress, NULL) : NULL;
    if (server != NULL) {
        snprintf(st.server, sizeof(st.server), "%s", server);
        (*env)->ReleaseStringUTFChars(env, serverAddress, server);
    }
    st.video_quality = videoQuality;
    st.direct = direct;
    st.turbo = turboOn;
    if (st.turbo && !report_turbo(env, cls, &st))
        return JNI_FALSE;

    for (;;) {
        uint8_t tag, flag;
        int32_t value, count, i;
        char *text;
        int r = read_full(monitor, &tag, 1);
        if (r == 0)
            return JNI_TRUE;
        if (r < 0)
            return JNI_FALSE;
        switch (tag) {
        case 0: /* uids blocked on mobile */
            if (!read_int(monitor, &count) || !skip_ints(monitor, count))
                return JNI_FALSE;
            st.blocked_uids = count;
            break;
        case 1: /* direct mode */
        case 4: /* toggle */
        case 5: /* switch */
        case 8: /* network up (turbo) */
            if (read_full(monitor, &flag, 1) != 1)
                return JNI_FALSE;
            if (tag == 1) {
                st.direct = flag;
            } else if (tag == 4) {
                st.toggle = flag;
            } else if (tag == 5) {
                st.switch_on = flag;
            } else {
                st.turbo = flag;
                if (!report_turbo(env, cls, &st))
                    return JNI_FALSE;
            }
            break;
        case 3: /* int value */
        case 10: /* video quality */
            if (!read_int(monitor, &value))
                return JNI_FALSE;
            if (tag == 3)
                st.int_value = value;
            else
                st.video_quality = value;
            break;
        case 2: /* package name */
        case 9: /* package name */
        case 11: /* diagnostics file path */
            if ((text = read_string(monitor)) == NULL)
                return JNI_FALSE;
            if (tag == 11)
                write_diagnostics(text, &st);
            free(text);
            break;
        case 6: /* direct package and its uids */
            if ((text = read_string(monitor)) == NULL)
                return JNI_FALSE;
            free(text);
            if (!read_int(monitor, &count) || !skip_ints(monitor, count))
                return JNI_FALSE;
            st.direct_packages++;
            break;
        case 7: /* uid to package map */
            if (!read_int(monitor, &count))
                return JNI_FALSE;
            for (i = 0; i < count; i++) {
                if (!read_int(monitor, &value) || (text = read_string(monitor)) == NULL)
                    return JNI_FALSE;
                free(text);
            }
            st.app_map_entries = count;
            break;
        default:
            return JNI_FALSE;
        }
    }
}

/* Calls the monitor's method with an interface name. */
static void tell(JNIEnv *env, jobject monitor, jmethodID method, const char *name) {
    jstring text = (*env)->NewStringUTF(env, name);
    (*env)->CallVoidMethod(env, monitor, method, text);
    (*env)->DeleteLocalRef(env, text);
}

/* Tells the monitor which interfaces are up now: names not reported before are new, reported
 * names now missing are deleted. Returns the current names (if_freenameindex frees them). */
static struct if_nameindex *report_interfaces(JNIEnv *env, jobject monitor, struct if_nameindex *before) {
    jclass cls = (*env)->GetObjectClass(env, monitor);
    jmethodID added = (*env)->GetMethodID(env, cls, "onNewInterface", "(Ljava/lang/String;)V");
    jmethodID deleted = (*env)->GetMethodID(env, cls, "onInterfaceDeleted", "(Ljava/lang/String;)V");
    struct if_nameindex *now = if_nameindex(), *i, *j;
    for (i = now; i != NULL && i->if_index != 0; i++) {
        for (j = before; j != NULL && j->if_index != 0 && strcmp(i->if_name, j->if_name) != 0; j++)
            ;
        if (j == NULL || j->if_index == 0)
            tell(env, monitor, added, i->if_name);
    }
    for (j = before; j != NULL && j->if_index != 0; j++) {
        for (i = now; i != NULL && i->if_index != 0 && strcmp(i->if_name, j->if_name) != 0; i++)
            ;
        if (i == NULL || i->if_index == 0)
            tell(env, monitor, deleted, j->if_name);
    }
    (*env)->DeleteLocalRef(env, cls);
    return now;
}

/* Waits up to a second for the wake pipe: 1 once its byte is there or it is closed. A temporary
 * file standing in for the pipe (see writer_open) always polls readable, so it is read after the
 * second instead: still empty with its writer open, it has not been woken. */
static int woken(int fd) {
    struct pollfd p = { fd, POLLIN, 0 };
    struct stat st;
    uint8_t b;
    int r;
    if (fstat(fd, &st) == 0 && S_ISREG(st.st_mode)) {
        sleep(1);
        return read(fd, &b, 1) != 0 || !writer_open(fd);
    }
    while ((r = poll(&p, 1, 1000)) < 0 && errno == EINTR)
        ;
    return r != 0;
}

/* Reports the network interfaces, then their changes once a second, until the wake pipe has its
 * byte or is closed. */
JNIEXPORT jboolean JNICALL Java_com_opera_max_web_ThirdPartyVpnManager_00024InterfaceMonitor_runInterfaceMonitor(
        JNIEnv *env, jobject monitor, jint fd) {
    struct if_nameindex *names = report_interfaces(env, monitor, NULL), *now;
    while (!woken(fd)) {
        now = report_interfaces(env, monitor, names);
        if (names != NULL)
            if_freenameindex(names);
        names = now;
    }
    if (names != NULL)
        if_freenameindex(names);
    return JNI_TRUE;
}
