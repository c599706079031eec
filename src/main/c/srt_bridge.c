/* JNI bridge between com.caltavio.qgc.Srt and Debian's libsrt. */
#include <jni.h>
#include <math.h>
#include <netdb.h>
#include <stdio.h>
#include <string.h>
#include <pthread.h>
#include <srt/srt.h>

static pthread_once_t started = PTHREAD_ONCE_INIT;

static void startup(void) { srt_startup(); }

static int configure(SRTSOCKET s, const char *path, const char *pass) {
    char streamid[512];
    int yes = 1, timeout = 3000, live = SRTT_LIVE;
    snprintf(streamid, sizeof streamid, "publish:%s", path);
    if (srt_setsockflag(s, SRTO_TRANSTYPE, &live, sizeof live) < 0) return -1;
    if (srt_setsockflag(s, SRTO_SENDER, &yes, sizeof yes) < 0) return -1;
    if (srt_setsockflag(s, SRTO_CONNTIMEO, &timeout, sizeof timeout) < 0) return -1;
    if (srt_setsockflag(s, SRTO_STREAMID, streamid, (int) strlen(streamid)) < 0) return -1;
    /* libsrt refuses a passphrase shorter than 10 characters. */
    if (*pass && srt_setsockflag(s, SRTO_PASSPHRASE, pass, (int) strlen(pass)) < 0) return -1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_caltavio_qgc_Srt_open(JNIEnv *env, jclass type, jstring host,
        jint port, jstring path, jstring pass) {
    pthread_once(&started, startup);
    const char *h = (*env)->GetStringUTFChars(env, host, NULL);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    const char *k = (*env)->GetStringUTFChars(env, pass, NULL);
    char service[16];
    struct addrinfo hints, *address = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_DGRAM;
    snprintf(service, sizeof service, "%d", (int) port);
    SRTSOCKET s = SRT_INVALID_SOCK;
    if (h && p && k && getaddrinfo(h, service, &hints, &address) == 0) {
        s = srt_create_socket();
        if (s != SRT_INVALID_SOCK && (configure(s, p, k) < 0
                || srt_connect(s, address->ai_addr, (int) address->ai_addrlen) == SRT_ERROR)) {
            srt_close(s);
            s = SRT_INVALID_SOCK;
        }
        freeaddrinfo(address);
    }
    if (h) (*env)->ReleaseStringUTFChars(env, host, h);
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
    if (k) (*env)->ReleaseStringUTFChars(env, pass, k);
    return s == SRT_INVALID_SOCK ? -1 : (jint) s;
}

JNIEXPORT jboolean JNICALL Java_com_caltavio_qgc_Srt_send(JNIEnv *env, jclass type, jint socket,
        jbyteArray data, jlong timestampMicros) {
    SRT_MSGCTRL control = srt_msgctrl_default;
    /* The frame's time is used only where it lies on libsrt's clock: after the connection
       started and not in the future. Otherwise libsrt stamps the message itself. */
    int64_t now = srt_time_now(), since = srt_connection_time(socket);
    if (since > 0 && timestampMicros >= since && timestampMicros <= now)
        control.srctime = timestampMicros;
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    if (bytes == NULL) return JNI_FALSE;
    int sent = srt_sendmsg2(socket, (const char *) bytes, length, &control);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return sent == length ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_caltavio_qgc_Srt_roundTripMillis(JNIEnv *env, jclass type,
        jint socket) {
    SRT_TRACEBSTATS stats;
    if (srt_bistats(socket, &stats, 0, 1) < 0 || stats.msRTT < 0) return -1;
    return (jlong) llround(stats.msRTT);
}

JNIEXPORT void JNICALL Java_com_caltavio_qgc_Srt_close(JNIEnv *env, jclass type, jint socket) {
    srt_close(socket);
}
