/*
 * Stand-in for the native player library ("playerlib") behind SynoPlayerWrapper. The real library
 * is a video renderer that cannot be had; this one decodes and draws nothing. It hands out one
 * player per media URL, keeps its play state and position, and reports them back through the
 * wrapper's own eventListener(int) (SynoPlayer's PLAY 0, PAUSE 1, STOP 2) and
 * playerTimeMsChanged(long). A recording's picture size is read from its media (the MP4 sample
 * entry), and a snapshot is a blank frame of that size, since nothing is decoded.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <jni.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_com_zalvono_DScam_SynoPlayerLib_SynoPlayerWrapper_##name

enum { PLAY = 0, PAUSE = 1, STOP = 2 };

typedef struct {
    char *url;
    char *auth;
    int live;
    int state;
    int reverse;
    jlong pos_ms;   /* play position at since_ms */
    jlong since_ms; /* monotonic time of the last start, pause, seek or direction change */
    jlong start_ms; /* recording start, for the time reported to the listeners */
    int width, height; /* picture size, 0 when unknown */
} Player;

static jlong now_ms(clockid_t clock) {
    struct timespec ts;
    clock_gettime(clock, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static Player *get(jlong handle) {
    return (Player *)(intptr_t)handle;
}

/* Position in ms from the start of the media; it runs while playing. */
static jlong play_time(Player *p) {
    jlong t = p->pos_ms;
    if (p->state == PLAY) {
        t += (now_ms(CLOCK_MONOTONIC) - p->since_ms) * (p->reverse ? -1 : 1);
    }
    return t < 0 ? 0 : t;
}

static void set_pos(Player *p, jlong pos) {
    p->pos_ms = pos;
    p->since_ms = now_ms(CLOCK_MONOTONIC);
}

static char *copy(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *result = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return result;
}

/* Reports an event (event < 0: none) and then, unless stopped, the time of the frame shown: the
   wall clock for live view, the recording start plus the position for a recording. */
static void report(JNIEnv *env, jobject wrapper, Player *p, int event) {
    jclass cls = (*env)->GetObjectClass(env, wrapper);
    if (event >= 0) {
        (*env)->CallVoidMethod(env, wrapper, (*env)->GetMethodID(env, cls, "eventListener", "(I)V"), event);
        if ((*env)->ExceptionCheck(env) || event == STOP) return;
    }
    jlong time = p->live ? now_ms(CLOCK_REALTIME) : p->start_ms + play_time(p);
    (*env)->CallVoidMethod(env, wrapper, (*env)->GetMethodID(env, cls, "playerTimeMsChanged", "(J)V"), time);
}

/* The media as a renderer reads it: a local file (an edge recording), or an http URL fetched
   with the session cookie (the server's EventStream); NULL if it cannot be had. */
static unsigned char *read_media(const char *url, const char *cookie, size_t *len) {
    int fd = -1;
    if (strncmp(url, "http://", 7) != 0) {
        fd = open(url, O_RDONLY);
    } else {
        char host[256], port[8] = "80";
        const char *path = strchr(url + 7, '/');
        struct addrinfo *ai;
        if (path == NULL || sscanf(url + 7, "%255[^:/]:%7[0-9]", host, port) < 1
                || getaddrinfo(host, port, NULL, &ai) != 0) return NULL;
        fd = socket(ai->ai_family, SOCK_STREAM, 0);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            dprintf(fd, "GET %s HTTP/1.0\r\nHost: %s:%s\r\nCookie: %s\r\n\r\n", path, host, port, cookie ? cookie : "");
        }
        freeaddrinfo(ai);
    }
    if (fd < 0) return NULL;
    size_t cap = 1 << 16;
    unsigned char *buf = malloc(cap);
    ssize_t n;
    *len = 0;
    while ((n = read(fd, buf + *len, cap - *len)) > 0) {
        *len += n;
        if (*len == cap) buf = realloc(buf, cap *= 2);
    }
    close(fd);
    return buf;
}

/* The picture size from the media's H.264 sample entry: the 'avc1' box inside 'stsd' of an MP4. */
static void read_size(Player *p) {
    size_t len;
    unsigned char *m = read_media(p->url, p->auth, &len);
    if (m == NULL) return;
    unsigned char *stsd = memmem(m, len, "stsd", 4);
    unsigned char *avc1 = stsd ? memmem(stsd, len - (stsd - m), "avc1", 4) : NULL;
    if (avc1 != NULL && avc1 + 32 <= m + len) {
        p->width = avc1[28] << 8 | avc1[29];
        p->height = avc1[30] << 8 | avc1[31];
    }
    free(m);
}

static jlong new_player(JNIEnv *env, jstring url, jstring auth, int live) {
    Player *p = calloc(1, sizeof(Player));
    p->url = copy(env, url);
    p->auth = copy(env, auth);
    p->live = live;
    p->state = STOP;
    set_pos(p, 0);
    if (!live && p->url != NULL) read_size(p);
    return (jlong)(intptr_t)p;
}

/* Nothing to set up: there are no codecs to load. */
FN(void, initGlobal)(JNIEnv *env, jclass cls, jstring dir) {
}

FN(jlong, getRecPlayerByUrl)(JNIEnv *env, jobject thiz, jstring url, jstring auth) {
    return new_player(env, url, auth, 0);
}

FN(jlong, getLiveviewPlayerByUrl)(JNIEnv *env, jobject thiz, jstring url, jstring auth) {
    return new_player(env, url, auth, 1);
}

FN(void, freePlayer)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = get(handle);
    if (p == NULL) return;
    free(p->url);
    free(p->auth);
    free(p);
}

/* Moves the player to the position and state, and reports the state. */
static jint go(JNIEnv *env, jobject thiz, Player *p, jlong pos, int state) {
    set_pos(p, pos);
    p->state = state;
    report(env, thiz, p, state);
    return 0;
}

/* Plays on from the current position. */
FN(jint, doPlay)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = get(handle);
    return p == NULL ? -1 : go(env, thiz, p, play_time(p), PLAY);
}

FN(jint, doPlayWithTime)(JNIEnv *env, jobject thiz, jlong handle, jint time_ms) {
    Player *p = get(handle);
    return p == NULL ? -1 : go(env, thiz, p, time_ms, PLAY);
}

/* Pauses a playing player and resumes a paused one; a stopped one stays stopped. */
FN(jint, doPauseResume)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = get(handle);
    if (p == NULL || p->state == STOP) return -1;
    return go(env, thiz, p, play_time(p), p->state == PLAY ? PAUSE : PLAY);
}

/* Stops where it is, so the position can still be read. */
FN(jint, doStop)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = get(handle);
    return p == NULL ? -1 : go(env, thiz, p, play_time(p), STOP);
}

FN(jboolean, seekTime)(JNIEnv *env, jobject thiz, jlong handle, jint position_ms) {
    Player *p = get(handle);
    if (p == NULL) return JNI_FALSE;
    set_pos(p, position_ms);
    report(env, thiz, p, -1);
    return JNI_TRUE;
}

FN(jlong, getPlayTimeMs)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = get(handle);
    return p == NULL ? 0 : play_time(p);
}

FN(void, setReverse)(JNIEnv *env, jobject thiz, jlong handle, jboolean reverse) {
    Player *p = get(handle);
    if (p == NULL) return;
    set_pos(p, play_time(p));
    p->reverse = reverse;
}

/* The declared parameters are (recId, startTimeSec, stopTimeSec), but SynoPlayer passes the
   recording's start and stop in ms and the seek position in ms; they are read as it passes them. */
FN(void, updateRecInfo)(JNIEnv *env, jobject thiz, jlong handle, jlong start_ms, jlong stop_ms, jlong seek_ms) {
    Player *p = get(handle);
    if (p == NULL) return;
    p->start_ms = start_ms;
    set_pos(p, seek_ms);
}

/* The stream parameters take effect through updateRecInfo; there is no stream to reopen. */
FN(void, updateWebSocketParam)(JNIEnv *env, jobject thiz, jlong handle, jint camera_id, jstring vss_id) {
}

/* No picture, sound or decoder: these settings change nothing here. */
FN(void, setSurface)(JNIEnv *env, jobject thiz, jlong handle, jobject surface) {
}

FN(void, setVolume)(JNIEnv *env, jobject thiz, jlong handle, jint volume) {
}

FN(void, setFocus)(JNIEnv *env, jobject thiz, jlong handle, jboolean enable) {
}

FN(void, setHWDecodeEnabled)(JNIEnv *env, jobject thiz, jlong handle, jboolean enable) {
}

FN(void, setDebugInfoEnabled)(JNIEnv *env, jobject thiz, jlong handle, jboolean enable) {
}

FN(jintArray, getResolution)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = get(handle);
    jintArray result = (*env)->NewIntArray(env, 2);
    if (p != NULL) {
        jint size[2] = {p->width, p->height};
        (*env)->SetIntArrayRegion(env, result, 0, 2, size);
    }
    return result;
}

/* The frame shown, as ARGB_8888 pixels: blank, of the picture's size; none if that is unknown. */
FN(jbyteArray, getSnapshotImg)(JNIEnv *env, jobject thiz, jlong handle) {
    Player *p = get(handle);
    return p == NULL || p->width == 0 ? NULL : (*env)->NewByteArray(env, p->width * p->height * 4);
}
