/*
 * Stand-in for the app's GStreamer media pipeline (the echo JNI library behind
 * com.garderia.icsmobile.ui.fragment.VideoFragment): no camera, codec or renderer. nativeInit reads
 * the ports and descriptors through the fragment's getters and, while playing, sends a small
 * datagram now and then from the audio and video descriptors to the host's ports; datagrams
 * arriving on the video descriptor are reported as streamDetected, and their stop as
 * streamInactive. nativeToggleCam swaps the front and back camera ids and notes the camera now in use.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>

#define SLOTS 16
#define SEND_INTERVAL_MS 200
#define INACTIVE_AFTER_MS 2000

typedef struct {
    jobject fragment;
    volatile int running;
    volatile int playing;
    int front;
} pipeline_t;

static pipeline_t *pipelines[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, method(env, obj, name, sig), args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

static int get_int(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->CallIntMethod(env, obj, method(env, obj, name, "()I"));
}

static int get_port(JNIEnv *env, jobject obj, const char *name) {
    jstring s = (*env)->CallObjectMethod(env, obj, method(env, obj, name, "()Ljava/lang/String;"));
    if (!s) return 0;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    int port = atoi(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return port;
}

static jstring get_string(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->CallObjectMethod(env, obj, method(env, obj, name, "()Ljava/lang/String;"));
}

static void note(const char *what) {
    fprintf(stderr, "echo stand-in: %s\n", what);
}

/* takes the camera that the fragment's getter names, as the real pipeline opens it */
static void use_camera(JNIEnv *env, jobject thiz, const char *getter) {
    jstring id = get_string(env, thiz, getter);
    call(env, thiz, "setCurrentCam", "(Ljava/lang/String;)V", id);
    const char *c = id ? (*env)->GetStringUTFChars(env, id, NULL) : NULL;
    char line[128];
    snprintf(line, sizeof(line), "camera %s", c ? c : "(none)");
    if (c) (*env)->ReleaseStringUTFChars(env, id, c);
    note(line);
}

static pipeline_t *find(JNIEnv *env, jobject thiz) {
    pipeline_t *found = NULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SLOTS; i++) {
        if (pipelines[i] && (*env)->IsSameObject(env, pipelines[i]->fragment, thiz)) found = pipelines[i];
    }
    pthread_mutex_unlock(&lock);
    return found;
}

static long now_ms(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000L + tv.tv_usec / 1000;
}

static void stop(JNIEnv *env, jobject thiz) {
    pipeline_t *p = find(env, thiz);
    if (p) p->running = 0;
}

JNIEXPORT jboolean JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeClassInit(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeInit(JNIEnv *env, jobject thiz) {
    pipeline_t *p = calloc(1, sizeof(pipeline_t));
    p->fragment = (*env)->NewGlobalRef(env, thiz);
    p->running = 1;
    p->front = 1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SLOTS; i++) {
        if (!pipelines[i]) { pipelines[i] = p; break; }
    }
    pthread_mutex_unlock(&lock);

    int audio_fd = get_int(env, thiz, "getAudioFd");
    int video_fd = get_int(env, thiz, "getVideoFd");
    int audio_port = get_port(env, thiz, "getHostAudioPort");
    int video_port = get_port(env, thiz, "getHostVideoPort");
    struct sockaddr_in host = {0};
    host.sin_family = AF_INET;
    jstring ip = get_string(env, thiz, "getHostIp");
    if (ip) {
        const char *c = (*env)->GetStringUTFChars(env, ip, NULL);
        inet_pton(AF_INET, c, &host.sin_addr);
        (*env)->ReleaseStringUTFChars(env, ip, c);
    }

    use_camera(env, thiz, "getFrontCamId");
    call(env, thiz, "onGStreamerInitialized", "()V");

    long last_sent = 0, last_received = 0;
    int detected = 0;
    unsigned char packet[64];
    memset(packet, 'm', sizeof(packet));
    while (p->running) {
        if (p->playing && host.sin_addr.s_addr && now_ms() - last_sent >= SEND_INTERVAL_MS) {
            if (audio_fd > 0 && audio_port > 0) {
                host.sin_port = htons(audio_port);
                sendto(audio_fd, packet, sizeof(packet), 0, (struct sockaddr *) &host, sizeof(host));
            }
            if (video_fd > 0 && video_port > 0) {
                host.sin_port = htons(video_port);
                sendto(video_fd, packet, sizeof(packet), 0, (struct sockaddr *) &host, sizeof(host));
            }
            last_sent = now_ms();
        }
        struct pollfd pfd = {video_fd, POLLIN, 0};
        if (video_fd > 0 && poll(&pfd, 1, 50) > 0 && (pfd.revents & POLLIN)) {
            unsigned char buf[2048];
            if (recv(video_fd, buf, sizeof(buf), MSG_DONTWAIT) >= 0) {
                last_received = now_ms();
                if (!detected) {
                    detected = 1;
                    call(env, thiz, "streamDetected", "()V");
                }
            }
        } else if (video_fd <= 0) {
            struct timespec ts = {0, 50 * 1000000L};
            nanosleep(&ts, NULL);
        }
        if (detected && now_ms() - last_received > INACTIVE_AFTER_MS) {
            detected = 0;
            call(env, thiz, "streamInactive", "()V");
        }
    }
    call(env, thiz, "setIsPlaying", "(Z)V", JNI_FALSE);
}

JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativePlay(JNIEnv *env, jobject thiz) {
    pipeline_t *p = find(env, thiz);
    if (p) p->playing = 1;
    call(env, thiz, "setIsPlaying", "(Z)V", JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativePause(JNIEnv *env, jobject thiz) {
    stop(env, thiz);
}

static void release(JNIEnv *env, jobject thiz) {
    pipeline_t *p = find(env, thiz);
    if (!p) return;
    p->running = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SLOTS; i++) {
        if (pipelines[i] == p) pipelines[i] = NULL;
    }
    pthread_mutex_unlock(&lock);
    /* the pipeline thread may still be leaving its loop: it keeps its own pointer, so the
       state is left allocated rather than freed under it */
    (*env)->DeleteGlobalRef(env, p->fragment);
}

JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeKill(JNIEnv *env, jobject thiz) {
    release(env, thiz);
}

JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeFinalize(JNIEnv *env, jobject thiz) {
    release(env, thiz);
}

JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeToggleCam(JNIEnv *env, jobject thiz) {
    pipeline_t *p = find(env, thiz);
    if (!p) return;
    p->front = !p->front;
    use_camera(env, thiz, p->front ? "getFrontCamId" : "getBackCamId");
    call(env, thiz, "onCameraSwitched", "()V");
}

JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeSurfaceInit(JNIEnv *env, jobject thiz, jobject surface) { note("video surface"); }
JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeSurfaceFinalize(JNIEnv *env, jobject thiz) { note("video surface gone"); }
JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeCameraInit(JNIEnv *env, jobject thiz, jobject surface) { note("camera surface"); }
JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeCameraFinalize(JNIEnv *env, jobject thiz) { note("camera surface gone"); }
JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeResetReceivingPipeline(JNIEnv *env, jobject thiz) { note("reset receiving"); }
JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeResetSendingPipeline(JNIEnv *env, jobject thiz) { note("reset sending"); }
JNIEXPORT void JNICALL Java_com_garderia_icsmobile_ui_fragment_VideoFragment_nativeMakeOverlay(JNIEnv *env, jobject thiz, jstring overlay) { note("overlay"); }
