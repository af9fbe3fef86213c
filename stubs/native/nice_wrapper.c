/*
 * Stand-in for libnice and the app's nice_wrapper JNI library (com.garderia.icsmobile.Nice).
 * niceInit starts a thread that reports the agent; _createRtpStream opens a UDP socket on
 * 127.0.0.1, does a real STUN binding request (RFC 5389) to the given server on port 3478 and
 * hands the mapped address and the socket's descriptor to Java; niceFinalize closes the socket.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define SLOTS 64

typedef struct {
    jlong id;
    jobject nice;
    char server[256];
    int fd;
    pthread_t thread;
} agent_t;

static JavaVM *jvm;
static agent_t *agents[SLOTS];
static jlong next_id = 1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static jfieldID pointer_field(JNIEnv *env, jobject thiz) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return (*env)->GetFieldID(env, cls, "nice_custom_data", "J");
}

static agent_t *find(JNIEnv *env, jobject thiz) {
    jlong id = (*env)->GetLongField(env, thiz, pointer_field(env, thiz));
    agent_t *found = NULL;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SLOTS; i++) {
        if (agents[i] && agents[i]->id == id) found = agents[i];
    }
    pthread_mutex_unlock(&lock);
    return found;
}

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, obj, m, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

static void *agent_thread(void *arg) {
    agent_t *agent = arg;
    JNIEnv *env;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    /* a real agent takes a while to come up and gather; the app assigns the new Nice to its
       field after the constructor returns, and reports are only expected after that */
    usleep(50 * 1000);
    call(env, agent->nice, "setHaveAgent", "(Z)V", JNI_TRUE);
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_garderia_icsmobile_Nice_niceInit(JNIEnv *env, jobject thiz, jstring server) {
    agent_t *agent = calloc(1, sizeof(agent_t));
    const char *s = (*env)->GetStringUTFChars(env, server, NULL);
    snprintf(agent->server, sizeof(agent->server), "%s", s);
    (*env)->ReleaseStringUTFChars(env, server, s);
    agent->nice = (*env)->NewGlobalRef(env, thiz);
    agent->fd = -1;

    pthread_mutex_lock(&lock);
    agent->id = next_id++;
    for (int i = 0; i < SLOTS; i++) {
        if (!agents[i]) { agents[i] = agent; break; }
    }
    pthread_mutex_unlock(&lock);
    (*env)->SetLongField(env, thiz, pointer_field(env, thiz), agent->id);
    pthread_create(&agent->thread, NULL, agent_thread, agent);
}

/* One binding request; fills ip and port from (XOR-)MAPPED-ADDRESS. Returns 0 on success. */
static int stun(int fd, const char *server, char *ip, int *port) {
    struct addrinfo hints = {0}, *res;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(server, "3478", &hints, &res) != 0) return -1;

    unsigned char req[20] = {0x00, 0x01, 0x00, 0x00, 0x21, 0x12, 0xA4, 0x42};
    for (int i = 8; i < 20; i++) req[i] = rand() & 0xff;
    unsigned char resp[512];
    int result = -1;
    for (int attempt = 0; attempt < 3 && result != 0; attempt++) {
        sendto(fd, req, sizeof(req), 0, res->ai_addr, res->ai_addrlen);
        ssize_t n = recv(fd, resp, sizeof(resp), 0);
        if (n < 20 || resp[0] != 0x01 || resp[1] != 0x01 || memcmp(resp + 8, req + 8, 12) != 0) continue;
        size_t pos = 20, end = 20 + ((resp[2] << 8) | resp[3]);
        while (pos + 4 <= end && pos + 4 <= (size_t) n) {
            int type = (resp[pos] << 8) | resp[pos + 1];
            int len = (resp[pos + 2] << 8) | resp[pos + 3];
            const unsigned char *v = resp + pos + 4;
            if ((type == 0x0020 || type == 0x0001) && len >= 8 && v[1] == 0x01) {
                int xor = type == 0x0020;
                unsigned char a[4];
                for (int i = 0; i < 4; i++) a[i] = v[4 + i] ^ (xor ? req[4 + i] : 0);
                *port = ((v[2] << 8) | v[3]) ^ (xor ? 0x2112 : 0);
                snprintf(ip, 16, "%d.%d.%d.%d", a[0], a[1], a[2], a[3]);
                result = 0;
                if (xor) break;
            }
            pos += 4 + ((len + 3) & ~3);
        }
    }
    freeaddrinfo(res);
    return result;
}

JNIEXPORT void JNICALL Java_com_garderia_icsmobile_Nice__1createRtpStream(JNIEnv *env, jobject thiz) {
    agent_t *agent = find(env, thiz);
    if (!agent) return;

    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    struct sockaddr_in local = {0};
    local.sin_family = AF_INET;
    local.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    bind(fd, (struct sockaddr *) &local, sizeof(local));
    int rcvbuf = 4 * 1024 * 1024;
    setsockopt(fd, SOL_SOCKET, SO_RCVBUF, &rcvbuf, sizeof(rcvbuf));
    struct timeval timeout = {1, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &timeout, sizeof(timeout));

    char ip[16];
    int port;
    if (stun(fd, agent->server, ip, &port) != 0) {
        fprintf(stderr, "nice_wrapper: no STUN reply from %s:3478\n", agent->server);
        close(fd);
        return;
    }
    /* the descriptor is read with blocking reads from here on */
    struct timeval none = {0, 0};
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &none, sizeof(none));
    agent->fd = fd;

    call(env, thiz, "setStream", "(I)V", 1);
    call(env, thiz, "setStunnedIp", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, ip));
    call(env, thiz, "setStunnedPort", "(I)V", port);
    call(env, thiz, "setStunnedPortFd", "(I)V", fd);
    call(env, thiz, "setDone", "(Z)V", JNI_TRUE);
}

JNIEXPORT void JNICALL Java_com_garderia_icsmobile_Nice_niceFinalize(JNIEnv *env, jobject thiz) {
    agent_t *agent = find(env, thiz);
    if (!agent) return;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < SLOTS; i++) {
        if (agents[i] == agent) agents[i] = NULL;
    }
    pthread_mutex_unlock(&lock);
    if (!pthread_equal(agent->thread, pthread_self())) pthread_join(agent->thread, NULL);
    else pthread_detach(agent->thread);
    if (agent->fd >= 0) close(agent->fd);
    (*env)->DeleteGlobalRef(env, agent->nice);
    free(agent);
}
