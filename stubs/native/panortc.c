/* Stand-in for the native engine library libpanortc (a whole media/whiteboard engine with a server
 * connection, which cannot be had here). It makes no network calls. This file: engine registry,
 * channel, audio, video, screen share, remote control, stats and device natives. Callbacks go out
 * synchronously on the calling Java thread. */
#include "panortc.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define ENG(name) Java_com_welvavia_rtc_impl_RtcEngineImpl_##name
#define ADM(name) Java_com_welvavia_rtc_impl_RtcAudioDeviceMgrImpl_##name
#define RC(name) Java_com_welvavia_rtc_impl_RtcRemoteControllerImpl_##name
#define CAM(name) Java_com_welvavia_rtc_impl_CameraControllerImpl_##name
#define CAP(name) Java_video_pano_rtc_impl_screen_ScreenCapturer_##name
/* a native that only needs a live engine: OK, or InvalidState for an unknown handle */
#define ACCEPT(symbol, ...) \
    JNIEXPORT jint JNICALL symbol(JNIEnv *env, jobject self, jlong h, ##__VA_ARGS__) { return engine_get(h) ? OK : INVALID_STATE; }

static Engine *sEngines[8];
static long long sNextHandle = 1;
static int sNetworkType = -1;

/* ---- helpers shared with whiteboard.c ---- */

Engine *engine_get(jlong handle) {
    for (int i = 0; handle > 0 && i < 8; i++) {
        if (sEngines[i] && sEngines[i]->handle == handle) {
            return sEngines[i];
        }
    }
    return NULL;
}

void check_exc(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jmethodID method_of(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    check_exc(env);
    return m;
}

void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jmethodID m = obj ? method_of(env, obj, name, sig) : NULL;
    if (m) {
        va_list ap;
        va_start(ap, sig);
        (*env)->CallVoidMethodV(env, obj, m, ap);
        va_end(ap);
        check_exc(env);
    }
}

jint call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jmethodID m = obj ? method_of(env, obj, name, sig) : NULL;
    jint r = FAILED;
    if (m) {
        va_list ap;
        va_start(ap, sig);
        r = (*env)->CallIntMethodV(env, obj, m, ap);
        va_end(ap);
        if ((*env)->ExceptionCheck(env)) {
            check_exc(env);
            r = FAILED;
        }
    }
    return r;
}

jobject call_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    jmethodID m = obj ? method_of(env, obj, name, sig) : NULL;
    jobject r = NULL;
    if (m) {
        va_list ap;
        va_start(ap, sig);
        r = (*env)->CallObjectMethodV(env, obj, m, ap);
        va_end(ap);
        check_exc(env);
    }
    return r;
}

jstring jstr(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s ? s : "");
}

/* copies a Java string into buf ("" for null) and returns buf */
const char *cstr(JNIEnv *env, jstring s, char *buf, int size) {
    buf[0] = 0;
    if (s) {
        const char *u = (*env)->GetStringUTFChars(env, s, NULL);
        if (u) {
            snprintf(buf, size, "%s", u);
            (*env)->ReleaseStringUTFChars(env, s, u);
        }
    }
    return buf;
}

/* replaces a global reference slot; null clears it */
void set_ref(JNIEnv *env, jobject *slot, jobject obj) {
    if (*slot) {
        (*env)->DeleteGlobalRef(env, *slot);
    }
    *slot = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
}

/* writes a 24-bit BMP from top-down RGB rows; returns 0 on success */
int write_bmp(const char *path, int w, int h, const unsigned char *rgb) {
    FILE *f = fopen(path, "wb");
    if (!f) {
        return -1;
    }
    int row = (w * 3 + 3) & ~3, size = 54 + row * h;
    unsigned char header[54] = {'B', 'M'};
    int fields[][2] = {{2, size}, {10, 54}, {14, 40}, {18, w}, {22, h}, {34, row * h}};
    for (int i = 0; i < 6; i++) {
        for (int b = 0; b < 4; b++) {
            header[fields[i][0] + b] = (unsigned char)(fields[i][1] >> (8 * b));
        }
    }
    header[26] = 1;
    header[28] = 24;
    fwrite(header, 1, 54, f);
    unsigned char *line = calloc(1, row);
    for (int y = h - 1; y >= 0; y--) {
        for (int x = 0; x < w; x++) {
            const unsigned char *p = rgb + ((size_t)y * w + x) * 3;
            line[x * 3] = p[2];
            line[x * 3 + 1] = p[1];
            line[x * 3 + 2] = p[0];
        }
        fwrite(line, 1, row, f);
    }
    free(line);
    return fclose(f) == 0 ? 0 : -1;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static void profile_size(int profile, int *w, int *h) {
    static const int sizes[][2] = {{160, 90}, {320, 180}, {640, 360}, {1280, 720}, {1920, 1080}};
    int p = (profile >= 0 && profile <= 4) ? profile : 3;
    *w = sizes[p][0];
    *h = sizes[p][1];
}

/* the luma of the stand-in's test picture: a diagonal ramp that moves with the frame number */
static unsigned char pattern_luma(int x, int y, int w, int h, long long seq) {
    return (unsigned char)(16 + ((x * 219 / w + y * 219 / h) / 2 + seq * 8) % 220);
}

static void fill_plane(JNIEnv *env, jobject buf, const char *dataGetter, const char *strideGetter, int w, int h, long long seq, int luma) {
    jobject bb = call_obj(env, buf, dataGetter, "()Ljava/nio/ByteBuffer;");
    unsigned char *p = bb ? (*env)->GetDirectBufferAddress(env, bb) : NULL;
    int s = call_int(env, buf, strideGetter, "()I");
    jlong cap = bb ? (*env)->GetDirectBufferCapacity(env, bb) : 0;
    for (int y = 0; p && y < h && (jlong)y * s + w <= cap; y++) {
        for (int x = 0; x < w; x++) {
            p[y * s + x] = luma ? pattern_luma(x, y, w, h, seq) : 128;
        }
    }
    if (bb) {
        (*env)->DeleteLocalRef(env, bb);
    }
}

/* the texture id local camera frames are held in, in texture mode */
#define CAMERA_TEXTURE 1

/* wraps an I420 buffer as a video.pano.TextureBufferImpl of texture id; the new buffer takes the reference */
static jobject texture_buffer(JNIEnv *env, jobject i420, int w, int h, int id) {
    jclass c = (*env)->FindClass(env, "video/pano/TextureBufferImpl");
    jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>", "(IIILvideo/pano/VideoFrame$I420Buffer;)V") : NULL;
    jobject buf = ctor ? (*env)->NewObject(env, c, ctor, w, h, id, i420) : NULL;
    check_exc(env);
    if (c) {
        (*env)->DeleteLocalRef(env, c);
    }
    return buf;
}

/* delivers one frame of w x h to a video.pano.VideoSink, I420 or, with a texture id, held in that texture;
 * returns its byte size, or 0 */
static long long deliver_frame(JNIEnv *env, jobject sink, int w, int h, long long seq, int texture) {
    if (!sink) {
        return 0;
    }
    jclass bc = (*env)->FindClass(env, "video/pano/JavaI420Buffer");
    jclass fc = bc ? (*env)->FindClass(env, "video/pano/VideoFrame") : NULL;
    if (!fc) {
        check_exc(env);
        return 0;
    }
    jmethodID alloc = (*env)->GetStaticMethodID(env, bc, "allocate", "(II)Lvideo/pano/JavaI420Buffer;");
    jmethodID ctor = (*env)->GetMethodID(env, fc, "<init>", "(Lvideo/pano/VideoFrame$Buffer;IJ)V");
    jobject buf = (alloc && ctor) ? (*env)->CallStaticObjectMethod(env, bc, alloc, w, h) : NULL;
    check_exc(env);
    long long size = 0;
    if (buf) {
        fill_plane(env, buf, "getDataY", "getStrideY", w, h, seq, 1);
        fill_plane(env, buf, "getDataU", "getStrideU", (w + 1) / 2, (h + 1) / 2, seq, 0);
        fill_plane(env, buf, "getDataV", "getStrideV", (w + 1) / 2, (h + 1) / 2, seq, 0);
        buf = texture ? texture_buffer(env, buf, w, h, texture) : buf;
    }
    if (buf) {
        struct timespec ts;
        clock_gettime(CLOCK_MONOTONIC, &ts);
        jobject frame = (*env)->NewObject(env, fc, ctor, buf, 0, (jlong)(ts.tv_sec * 1000000000LL + ts.tv_nsec));
        check_exc(env);
        if (frame) {
            call_void(env, sink, "onFrame", "(Lvideo/pano/VideoFrame;)V", frame);
            call_void(env, frame, "release", "()V");
            size = (long long)w * h * 3 / 2;
        }
    }
    (*env)->DeleteLocalRef(env, bc);
    (*env)->DeleteLocalRef(env, fc);
    return size;
}

/* ---- stats: JSON reports built from the stand-in's own counters ---- */

static void send_report(JNIEnv *env, Engine *e, const char *json) {
    if (e->stats) {
        jstring s = jstr(env, json);
        call_void(env, e->stats, "onJsonStatsReport", "(Ljava/lang/String;)V", s);
        (*env)->DeleteLocalRef(env, s);
    }
}

static void send_sys_stats(JNIEnv *env, Engine *e) {
    long page = sysconf(_SC_PAGESIZE), cpus = sysconf(_SC_NPROCESSORS_ONLN);
    long long phys = (long long)sysconf(_SC_PHYS_PAGES) * page, rss = 0, pages = 0;
    FILE *f = fopen("/proc/self/statm", "r");
    if (f) {
        if (fscanf(f, "%*d %lld", &pages) == 1) {
            rss = pages * page;
        }
        fclose(f);
    }
    long long wall = now_ms() - e->startMs + 1;
    double cpuMs = (double)(clock() - e->startCpu) * 1000.0 / CLOCKS_PER_SEC;
    int cpu = (int)(cpuMs * 100 / wall / (cpus > 0 ? cpus : 1));
    char json[256];
    snprintf(json, sizeof json, "{\"metrics\":\"sys\",\"cpu\":%d,\"mem\":%d,\"phys\":%lld,\"wset\":%lld}",
             cpu > 100 ? 100 : cpu, phys > 0 ? (int)(rss * 100 / phys) : 0, phys, rss);
    send_report(env, e, json);
}

static int recording_level(Engine *e) {
    return ((e->audioStarted || e->recording) && !e->audioMuted && !e->micMuted) ? e->recordVolume : 0;
}

static int audio_subscribed(Engine *e) {
    for (int i = 0; i < e->nusers; i++) {
        if (e->users[i].audio) {
            return 1;
        }
    }
    return 0;
}

static int playout_level(Engine *e) {
    return ((e->playback || audio_subscribed(e)) && !e->playoutMuted) ? e->playoutVolume : 0;
}

/* the local user's level and the echo delay to the audio indication, if one is set */
static void send_audio_indication(JNIEnv *env, Engine *e) {
    if (!e->indication) {
        return;
    }
    jclass c = (*env)->FindClass(env, "com/welvavia/rtc/api/model/RtcAudioLevel");
    jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>", "(JIZ)V") : NULL;
    check_exc(env);
    int level = recording_level(e);
    jobject info = ctor ? (*env)->NewObject(env, c, ctor, (jlong)e->userId, level, level > 0) : NULL;
    check_exc(env);
    if (info) {
        call_void(env, e->indication, "onUserAudioLevel", "(Lcom/welvavia/rtc/api/model/RtcAudioLevel;)V", info);
    }
    /* no loudspeaker-to-microphone path exists here, so the echo delay measured is 0 */
    call_void(env, e->indication, "onEchoDelayChanged", "(I)V", 0);
}

static void send_audio_stats(JNIEnv *env, Engine *e) {
    char json[256];
    int level = recording_level(e);
    snprintf(json, sizeof json, "{\"metrics\":\"atx\",\"bytes\":0,\"br\":0,\"losscnt\":0,\"loss\":0.0,\"rtt\":0,"
             "\"level\":%d,\"active\":%s,\"codec\":0}", level, level > 0 ? "true" : "false");
    send_report(env, e, json);
    send_sys_stats(env, e);
    send_audio_indication(env, e);
}

/* metrics "vtx", "stx", "vrx" or "srx"; rates over the time since the start, one second at least */
static void send_video_stats(JNIEnv *env, Engine *e, const char *metrics, long long userId, long long frames,
                             long long bytes, long long since, int w, int h) {
    long long ms = now_ms() - since, br;
    ms = ms < 1000 ? 1000 : ms;
    br = bytes * 8000 / ms;
    char json[512], head[96] = "";
    if (metrics[1] == 'r') {
        snprintf(head, sizeof head, "\"userId\":\"%lld\",", userId);
    }
    snprintf(json, sizeof json, "{\"metrics\":\"%s\",%s%s\"bytes\":%lld,\"br\":%lld,\"losscnt\":0,\"loss\":0.0,"
             "\"rtt\":0,\"pli\":0,\"w\":%d,\"h\":%d,\"fps\":%lld,\"codec\":0}", metrics, head,
             metrics[0] == 'v' ? "\"streamId\":0," : "", bytes, br, w, h, frames * 1000 / ms);
    send_report(env, e, json);
    if (!strcmp(metrics, "vtx")) {
        snprintf(json, sizeof json, "{\"metrics\":\"vbwe\",\"bw\":%lld,\"encbr\":%lld,\"txbr\":%lld,\"rtxbr\":0}", br, br, br);
        send_report(env, e, json);
    }
    send_sys_stats(env, e);
}

static RemoteUser *remote_user(Engine *e, long long userId) {
    for (int i = 0; i < e->nusers; i++) {
        if (e->users[i].id == userId) {
            return &e->users[i];
        }
    }
    if (e->nusers == MAX_USERS) {
        return NULL;
    }
    RemoteUser *u = &e->users[e->nusers++];
    memset(u, 0, sizeof *u);
    u->id = userId;
    return u;
}

/* ---- engine lifecycle ---- */

JNIEXPORT jstring JNICALL ENG(nativeGetSdkVersion)(JNIEnv *env, jobject self) {
    return jstr(env, "0.0.0-standin");
}

JNIEXPORT jboolean JNICALL ENG(nativeWhiteboardSupported)(JNIEnv *env, jclass c) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL ENG(setAndroidInfo)(JNIEnv *env, jclass c, jstring release, jstring model, jstring manufacturer, jstring board) {
}

JNIEXPORT void JNICALL ENG(updateNetworkType)(JNIEnv *env, jclass c, jint type) {
    sNetworkType = type;
}

static int texture_mode(JNIEnv *env, jobject config) {
    jobject egl = config ? call_obj(env, config, "getEglSharedContext", "()Lvideo/pano/EglBase$Context;") : NULL;
    return egl != NULL;
}

JNIEXPORT jlong JNICALL ENG(createRtcEngine)(JNIEnv *env, jobject self, jobject ctx, jobject config) {
    for (int i = 0; i < 8; i++) {
        if (!sEngines[i]) {
            Engine *e = calloc(1, sizeof(Engine));
            if (!e) {
                return 0;
            }
            e->handle = sNextHandle++;
            e->recordVolume = e->playoutVolume = 100;
            e->sampleRate = 48000; /* the audio profile's default, 48 kHz mono */
            e->channels = 1;
            e->controlUser = -1;
            e->texture = texture_mode(env, config);
            e->startMs = now_ms();
            e->startCpu = clock();
            strcpy(e->curWb, "default");
            sEngines[i] = e;
            return e->handle;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL ENG(destroyRtcEngine)(JNIEnv *env, jobject self, jlong h) {
    for (int i = 0; i < 8; i++) {
        Engine *e = sEngines[i];
        if (e && e->handle == h) {
            sEngines[i] = NULL;
            if (e->capturer) {
                call_int(env, e->capturer, "stop", "()I");
            }
            jobject *refs[] = {&e->cb, &e->stats, &e->indication, &e->factory, &e->remote, &e->capturer, &e->captureProc, &e->renderProc};
            for (int r = 0; r < 8; r++) {
                set_ref(env, refs[r], NULL);
            }
            whiteboards_release(env, e);
            free(e);
        }
    }
}

JNIEXPORT jint JNICALL ENG(initRtcEngine)(JNIEnv *env, jobject self, jlong h, jobject config, jobject callback) {
    Engine *e = engine_get(h);
    if (!e) {
        return INVALID_STATE;
    }
    set_ref(env, &e->cb, callback);
    return OK;
}

JNIEXPORT jint JNICALL ENG(updateAndroidConfig)(JNIEnv *env, jobject self, jlong h, jobject config) {
    Engine *e = engine_get(h);
    return !e ? INVALID_STATE : (e->texture = texture_mode(env, config), OK);
}

JNIEXPORT jint JNICALL ENG(setMediaStatsObserver)(JNIEnv *env, jobject self, jlong h, jobject observer) {
    Engine *e = engine_get(h);
    if (!e) {
        return INVALID_STATE;
    }
    set_ref(env, &e->stats, observer);
    return OK;
}

JNIEXPORT void JNICALL ENG(setPanoCoursePageFactory)(JNIEnv *env, jobject self, jlong h, jobject factory) {
    Engine *e = engine_get(h);
    if (e) {
        set_ref(env, &e->factory, factory);
    }
}

/* ---- channel ---- */

/* Constants.QualityRating from the last NetworkUtils.NetworkType: none yet (-1) Unknown 0, None 0 ->
 * Down 6, Wifi 1 / Ethernet 3 -> Excellent 1, Mobile 2 / other -> Good 2 */
static void send_network_quality(JNIEnv *env, Engine *e) {
    int quality = sNetworkType < 0 ? 0 : sNetworkType == 0 ? 6 : (sNetworkType == 1 || sNetworkType == 3) ? 1 : 2;
    call_void(env, e->cb, "onNetworkQuality", "(JI)V", (jlong)e->userId, quality);
}

JNIEXPORT jint JNICALL ENG(joinChannel)(JNIEnv *env, jobject self, jlong h, jstring channelId, jlong userId, jobject config) {
    Engine *e = engine_get(h);
    if (!e) {
        return INVALID_STATE;
    }
    if (!channelId || !config) {
        return INVALID_ARGS;
    }
    if (e->joined) {
        return INVALID_STATE;
    }
    cstr(env, channelId, e->channelId, sizeof e->channelId);
    jstring name = call_obj(env, config, "getUserName", "()Ljava/lang/String;");
    cstr(env, name, e->userName, sizeof e->userName);
    e->userId = userId;
    e->joined = 1;
    call_void(env, e->cb, "onChannelJoinConfirm", "(I)V", OK);
    if (e->joined) {
        send_network_quality(env, e);
    }
    return OK;
}

JNIEXPORT jint JNICALL ENG(leaveChannel)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = engine_get(h);
    if (!e || !e->joined) {
        return INVALID_STATE;
    }
    e->joined = e->audioStarted = e->videoStarted = e->audioMuted = e->videoMuted = 0;
    e->nusers = 0;
    if (e->capturer) {
        call_int(env, e->capturer, "stop", "()I");
        set_ref(env, &e->capturer, NULL);
    }
    e->controlUser = -1;
    return OK;
}

JNIEXPORT void JNICALL ENG(notifyNetworkChanged)(JNIEnv *env, jobject self, jlong h, jint type) {
    Engine *e = engine_get(h);
    sNetworkType = type;
    if (e && e->joined) {
        send_network_quality(env, e);
    }
}

JNIEXPORT jint JNICALL ENG(callout)(JNIEnv *env, jobject self, jlong h, jstring phoneNo, jboolean bindToUser) {
    Engine *e = engine_get(h);
    if (!e || !e->joined) {
        return INVALID_STATE;
    }
    if (!phoneNo) {
        return INVALID_ARGS;
    }
    call_void(env, e->cb, "onCalloutResult", "(Ljava/lang/String;I)V", phoneNo, OK);
    return OK;
}

JNIEXPORT jint JNICALL ENG(dropCall)(JNIEnv *env, jobject self, jlong h, jstring phoneNo) {
    Engine *e = engine_get(h);
    return !e ? INVALID_STATE : phoneNo ? OK : INVALID_ARGS;
}

JNIEXPORT jint JNICALL ENG(sendAudioControlMessage)(JNIEnv *env, jobject self, jlong h, jbyteArray data) {
    Engine *e = engine_get(h);
    return (!e || !e->joined) ? INVALID_STATE : data ? OK : INVALID_ARGS;
}

/* ---- audio ---- */

/* hands an audio ex-processor one 10 ms frame of 16-bit silence in the current audio profile */
static void send_audio_frame(JNIEnv *env, Engine *e, jobject processor) {
    jclass c = processor ? (*env)->FindClass(env, "java/nio/ByteBuffer") : NULL;
    jmethodID alloc = c ? (*env)->GetStaticMethodID(env, c, "allocateDirect", "(I)Ljava/nio/ByteBuffer;") : NULL;
    int samples = e->sampleRate / 100;
    jobject data = alloc ? (*env)->CallStaticObjectMethod(env, c, alloc, samples * e->channels * 2) : NULL;
    check_exc(env);
    if (data) {
        call_void(env, processor, "onAudioFrame", "(Ljava/nio/ByteBuffer;III)V", data, samples, e->channels, e->sampleRate);
        (*env)->DeleteLocalRef(env, data);
    }
    if (c) {
        (*env)->DeleteLocalRef(env, c);
    }
}

JNIEXPORT jint JNICALL ENG(startAudio)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = engine_get(h);
    if (!e || !e->joined) {
        return INVALID_STATE;
    }
    e->audioStarted = 1;
    call_void(env, e->cb, "onAudioStartResult", "(I)V", OK);
    send_audio_frame(env, e, e->captureProc);
    send_audio_stats(env, e);
    return OK;
}

#define ENGINE_FLAG(name, field, value) \
    JNIEXPORT jint JNICALL ENG(name)(JNIEnv *env, jobject self, jlong h) { \
        Engine *e = engine_get(h); \
        if (!e) return INVALID_STATE; \
        e->field = value; \
        return OK; \
    }
ENGINE_FLAG(stopAudio, audioStarted, 0)
ENGINE_FLAG(muteAudio, audioMuted, 1)
ENGINE_FLAG(unmuteAudio, audioMuted, 0)
ENGINE_FLAG(muteVideo, videoMuted, 1)
ENGINE_FLAG(unmuteVideo, videoMuted, 0)
ENGINE_FLAG(stopVideo, videoStarted, 0)
ENGINE_FLAG(stopPreview, previewStarted, 0)

JNIEXPORT jint JNICALL ENG(subscribeAudio)(JNIEnv *env, jobject self, jlong h, jlong userId) {
    Engine *e = engine_get(h);
    RemoteUser *u = e && e->joined ? remote_user(e, userId) : NULL;
    if (!u) {
        return INVALID_STATE;
    }
    u->audio = 1;
    call_void(env, e->cb, "onUserAudioSubscribe", "(JI)V", userId, OK);
    send_audio_frame(env, e, e->renderProc);
    /* nothing is received here, so the counters are 0; the level is the playout level */
    char json[256];
    snprintf(json, sizeof json, "{\"metrics\":\"arx\",\"userId\":\"%lld\",\"bytes\":0,\"br\":0,\"losscnt\":0,\"loss\":0.0,"
             "\"level\":%d,\"stutter\":0,\"codec\":0,\"jbDelay\":0,\"end2endDelay\":0,\"rtt\":0}", (long long)userId,
             playout_level(e));
    send_report(env, e, json);
    return OK;
}

JNIEXPORT jint JNICALL ENG(setAudioIndication)(JNIEnv *env, jobject self, jlong h, jobject indication, jint intervalMs) {
    Engine *e = engine_get(h);
    if (!e) {
        return INVALID_STATE;
    }
    /* reports follow with the next audio stats (the engine stores the app's indication after this returns) */
    set_ref(env, &e->indication, indication);
    return OK;
}

ACCEPT(ENG(setBoolOption), jint type, jboolean value)
ACCEPT(ENG(setIntOption), jint type, jint value)
ACCEPT(ENG(stopAudioDump))
ACCEPT(ENG(setAudioEqualization), jint option)
ACCEPT(ENG(setAudioReverb), jint option)
ACCEPT(ENG(setVideoFrameRate), jint frameRateType)
ACCEPT(ENG(setParameters), jstring params)
ACCEPT(ENG(sendFeedback), jint type, jstring product, jstring description, jstring contact, jstring extra, jboolean uploadLogs)

/* Constants.PanoAudioSampleRate 16 kHz 0, 48 kHz 1; Constants.PanoAudioChannel Mono 0, Stereo 1 */
JNIEXPORT jint JNICALL ENG(setAudioProfile)(JNIEnv *env, jobject self, jlong h, jint sampleRate, jint channel, jint encodeBitrate) {
    Engine *e = engine_get(h);
    if (!e) {
        return INVALID_STATE;
    }
    e->sampleRate = sampleRate ? 48000 : 16000;
    e->channels = channel + 1;
    return OK;
}

/* Constants.MediaProcessorType: AudioCaptureExProcessor 1 and AudioRenderExProcessor 3 are kept,
 * AudioCaptureExEffectProcessor 2 is accepted but never called */
JNIEXPORT jint JNICALL ENG(setMediaProcessor)(JNIEnv *env, jobject self, jlong h, jint type, jobject processor) {
    Engine *e = engine_get(h);
    if (!e) {
        return INVALID_STATE;
    }
    if (type == 1 || type == 3) {
        set_ref(env, type == 1 ? &e->captureProc : &e->renderProc, processor);
    }
    return OK;
}

JNIEXPORT jint JNICALL ENG(startAudioDump)(JNIEnv *env, jobject self, jlong h, jstring fileName, jlong maxDumpSize) {
    return !engine_get(h) ? INVALID_STATE : fileName ? OK : INVALID_ARGS;
}

/* Constants.DeviceRating (Unavailable 0, Low 1, Medium 2, High 3) from the number of processors */
JNIEXPORT jint JNICALL ENG(queryDeviceRating)(JNIEnv *env, jobject self, jlong h) {
    long cpus = sysconf(_SC_NPROCESSORS_ONLN);
    return !engine_get(h) ? INVALID_STATE : cpus >= 8 ? 3 : cpus >= 4 ? 2 : 1;
}

/* ---- audio device manager ---- */

#define ADM_SET(name, field, type) \
    JNIEXPORT jint JNICALL ADM(name)(JNIEnv *env, jobject self, jlong h, type value) { \
        Engine *e = engine_get(h); \
        if (!e) return INVALID_STATE; \
        e->field = value; \
        return OK; \
    }
#define ADM_GET(name, expr) \
    JNIEXPORT jint JNICALL ADM(name)(JNIEnv *env, jobject self, jlong h) { \
        Engine *e = engine_get(h); \
        return e ? (expr) : INVALID_STATE; \
    }
ADM_SET(setMicrophoneMuteStatus, micMuted, jboolean)
ADM_SET(setPlayoutDataMuteStatus, playoutMuted, jboolean)
ADM_GET(getRecordDeviceVolume, e->recordVolume)
ADM_GET(getPlayoutDeviceVolume, e->playoutVolume)
ADM_GET(getRecordingLevel, recording_level(e))
ADM_GET(getPlayoutLevel, playout_level(e))
ADM_GET(startAudioRecording, (e->recording = 1, OK))
ADM_GET(stopAudioRecording, (e->recording = 0, OK))
ADM_GET(startAudioPlayback, (e->playback = 1, OK))
ADM_GET(stopAudioPlayback, (e->playback = 0, OK))
ADM_GET(stopAudioDeviceTest, OK)

JNIEXPORT jint JNICALL ADM(setRecordDeviceVolume)(JNIEnv *env, jobject self, jlong h, jint volume) {
    Engine *e = engine_get(h);
    return !e ? INVALID_STATE : volume < 0 ? INVALID_ARGS : (e->recordVolume = volume, OK);
}

JNIEXPORT jint JNICALL ADM(setPlayoutDeviceVolume)(JNIEnv *env, jobject self, jlong h, jint volume) {
    Engine *e = engine_get(h);
    return !e ? INVALID_STATE : volume < 0 ? INVALID_ARGS : (e->playoutVolume = volume, OK);
}

ACCEPT(ADM(startAudioDeviceTest), jstring recordDeviceId, jstring playoutDeviceId)

/* ---- local and remote video ---- */

#define MAX_CAMERAS 8

/* the device's cameras from its CameraManager: up to max device ids ("camera-" + camera id) and
 * their CameraCharacteristics.LENS_FACING (front 0, back 1, external 2, -1 unknown); returns the count */
static int device_cameras(JNIEnv *env, char ids[][64], int *facings, int max) {
    jclass g = (*env)->FindClass(env, "video/pano/rtc/impl/GlobalRef");
    jfieldID f = g ? (*env)->GetStaticFieldID(env, g, "applicationContext", "Landroid/content/Context;") : NULL;
    jobject ctx = f ? (*env)->GetStaticObjectField(env, g, f) : NULL;
    jclass cc = ctx ? (*env)->FindClass(env, "android/hardware/camera2/CameraCharacteristics") : NULL;
    jfieldID kf = cc ? (*env)->GetStaticFieldID(env, cc, "LENS_FACING", "Landroid/hardware/camera2/CameraCharacteristics$Key;") : NULL;
    jobject key = kf ? (*env)->GetStaticObjectField(env, cc, kf) : NULL;
    check_exc(env);
    jstring service = jstr(env, "camera");
    jobject manager = key ? call_obj(env, ctx, "getSystemService", "(Ljava/lang/String;)Ljava/lang/Object;", service) : NULL;
    jobjectArray list = manager ? call_obj(env, manager, "getCameraIdList", "()[Ljava/lang/String;") : NULL;
    int n = 0;
    for (jsize i = 0; list && i < (*env)->GetArrayLength(env, list) && n < max; i++, n++) {
        jstring id = (*env)->GetObjectArrayElement(env, list, i);
        jobject chars = call_obj(env, manager, "getCameraCharacteristics",
                                 "(Ljava/lang/String;)Landroid/hardware/camera2/CameraCharacteristics;", id);
        jobject facing = chars ? call_obj(env, chars, "get", "(Landroid/hardware/camera2/CameraCharacteristics$Key;)Ljava/lang/Object;", key) : NULL;
        facings[n] = facing ? call_int(env, facing, "intValue", "()I") : -1;
        char buf[48];
        snprintf(ids[n], 64, "camera-%s", cstr(env, id, buf, sizeof buf));
        jobject locals[] = {id, chars, facing};
        for (int r = 0; r < 3; r++) {
            if (locals[r]) {
                (*env)->DeleteLocalRef(env, locals[r]);
            }
        }
    }
    return n;
}

/* the device id of the device's first front (or back) camera, "" when it has none */
static const char *camera_id(JNIEnv *env, int front, char *out) {
    char ids[MAX_CAMERAS][64];
    int facings[MAX_CAMERAS], n = device_cameras(env, ids, facings, MAX_CAMERAS);
    out[0] = 0;
    for (int i = 0; i < n && !out[0]; i++) {
        if (facings[i] == (front ? 0 : 1)) {
            strcpy(out, ids[i]);
        }
    }
    return out;
}

JNIEXPORT jstring JNICALL ENG(getCameraDeviceId)(JNIEnv *env, jobject self, jlong h, jboolean front) {
    char id[64];
    return jstr(env, camera_id(env, front, id));
}

JNIEXPORT jint JNICALL ENG(getDevicePosition)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = engine_get(h);
    return e ? e->position : 0;
}

static void use_camera(Engine *e, int front, int profile) {
    e->front = front;
    e->position = front ? 2 : 1;
    profile_size(profile, &e->videoW, &e->videoH);
}

JNIEXPORT jint JNICALL ENG(startVideo)(JNIEnv *env, jobject self, jlong h, jobject render, jint profile, jboolean front) {
    Engine *e = engine_get(h);
    if (!e || !e->joined) {
        return INVALID_STATE;
    }
    if (!render) {
        return INVALID_ARGS;
    }
    use_camera(e, front, profile);
    e->videoStarted = 1;
    e->videoStartMs = now_ms();
    e->videoFrames = e->videoBytes = 0;
    call_void(env, e->cb, "onVideoStartResult", "(I)V", OK);
    long long size = deliver_frame(env, render, e->videoW, e->videoH, e->videoFrames, e->texture ? CAMERA_TEXTURE : 0);
    if (size > 0) {
        e->videoFrames++;
        e->videoBytes += size;
    }
    send_video_stats(env, e, "vtx", 0, e->videoFrames, e->videoBytes, e->videoStartMs, e->videoW, e->videoH);
    return OK;
}

JNIEXPORT jint JNICALL ENG(startPreview)(JNIEnv *env, jobject self, jlong h, jobject render, jint profile, jboolean front) {
    Engine *e = engine_get(h);
    if (!e) {
        return INVALID_STATE;
    }
    if (!render) {
        return INVALID_ARGS;
    }
    use_camera(e, front, profile);
    e->previewStarted = 1;
    deliver_frame(env, render, e->videoW, e->videoH, 0, e->texture ? CAMERA_TEXTURE : 0);
    return OK;
}

JNIEXPORT jint JNICALL ENG(switchCamera)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = engine_get(h);
    if (!e) {
        return INVALID_STATE;
    }
    e->front = !e->front;
    e->position = e->front ? 2 : 1;
    return OK;
}

JNIEXPORT jint JNICALL ENG(subscribeVideo)(JNIEnv *env, jobject self, jlong h, jlong userId, jobject render, jint profile) {
    Engine *e = engine_get(h);
    RemoteUser *u = e && e->joined ? remote_user(e, userId) : NULL;
    if (!u) {
        return INVALID_STATE;
    }
    if (!u->video) {
        u->videoMs = now_ms();
        u->frames = u->bytes = 0;
    }
    u->video = 1;
    profile_size(profile, &u->w, &u->h);
    call_void(env, e->cb, "onUserVideoSubscribe", "(JI)V", userId, OK);
    long long size = deliver_frame(env, render, u->w, u->h, u->frames, 0);
    if (size > 0) {
        u->frames++;
        u->bytes += size;
    }
    send_video_stats(env, e, "vrx", userId, u->frames, u->bytes, u->videoMs, u->w, u->h);
    return OK;
}

JNIEXPORT jint JNICALL ENG(subscribeScreen)(JNIEnv *env, jobject self, jlong h, jlong userId, jobject render) {
    Engine *e = engine_get(h);
    RemoteUser *u = e && e->joined ? remote_user(e, userId) : NULL;
    if (!u) {
        return INVALID_STATE;
    }
    u->screen = 1;
    call_void(env, e->cb, "onUserScreenSubscribe", "(JI)V", userId, OK);
    long long size = deliver_frame(env, render, 1920, 1080, 0, 0);
    send_video_stats(env, e, "srx", userId, size > 0, size, now_ms(), 1920, 1080);
    return OK;
}

#define UNSUBSCRIBE(name, field) \
    JNIEXPORT jint JNICALL ENG(name)(JNIEnv *env, jobject self, jlong h, jlong userId) { \
        Engine *e = engine_get(h); \
        RemoteUser *u = e && e->joined ? remote_user(e, userId) : NULL; \
        if (!u) return INVALID_STATE; \
        u->field = 0; \
        return OK; \
    }
UNSUBSCRIBE(unsubscribeAudio, audio)
UNSUBSCRIBE(unsubscribeVideo, video)
UNSUBSCRIBE(unsubscribeScreen, screen)

/* writes the picture last sent for the user (the local one when userId is the local id) as a BMP */
JNIEXPORT jint JNICALL ENG(snapshotVideo)(JNIEnv *env, jobject self, jlong h, jstring outputDir, jlong userId, jint format, jboolean mirror) {
    Engine *e = engine_get(h);
    if (!e) {
        return INVALID_STATE;
    }
    if (!outputDir) {
        return INVALID_ARGS;
    }
    int w = 0, ht = 0;
    long long seq = 0;
    RemoteUser *u = NULL;
    for (int i = 0; i < e->nusers; i++) {
        if (e->users[i].id == userId && e->users[i].video) {
            u = &e->users[i];
        }
    }
    if (userId == e->userId && e->videoStarted) {
        w = e->videoW, ht = e->videoH, seq = e->videoFrames - 1;
    } else if (u) {
        w = u->w, ht = u->h, seq = u->frames - 1;
    } else {
        return INVALID_STATE;
    }
    unsigned char *rgb = malloc((size_t)w * ht * 3);
    if (!rgb) {
        return FAILED;
    }
    for (int y = 0; y < ht; y++) {
        for (int x = 0; x < w; x++) {
            int v = (pattern_luma(mirror ? w - 1 - x : x, y, w, ht, seq < 0 ? 0 : seq) - 16) * 255 / 219;
            memset(rgb + ((size_t)y * w + x) * 3, v, 3);
        }
    }
    char dir[512], path[700];
    snprintf(path, sizeof path, "%s/snapshot_%lld_%lld.bmp", cstr(env, outputDir, dir, sizeof dir), (long long)userId, now_ms());
    int ok = write_bmp(path, w, ht, rgb) == 0;
    free(rgb);
    jstring p = jstr(env, ok ? path : "");
    call_void(env, e->cb, "onVideoSnapshotCompleted", "(ZJLjava/lang/String;)V", (jboolean)ok, userId, p);
    return ok ? OK : FAILED;
}

/* ---- video device manager and camera controller ---- */

JNIEXPORT jobjectArray JNICALL Java_com_welvavia_rtc_impl_RtcVideoDeviceMgrImpl_getCaptureDeviceList(JNIEnv *env, jobject self, jlong h) {
    char ids[MAX_CAMERAS][64];
    int facings[MAX_CAMERAS], n = device_cameras(env, ids, facings, MAX_CAMERAS);
    jclass c = (*env)->FindClass(env, "com/welvavia/rtc/api/model/RtcDeviceInfo");
    jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V") : NULL;
    jobjectArray list = ctor ? (*env)->NewObjectArray(env, n, c, NULL) : NULL;
    check_exc(env);
    const char *names[] = {"Front camera", "Back camera", "External camera"};
    for (int i = 0; list && i < n; i++) {
        jobject info = (*env)->NewObject(env, c, ctor, jstr(env, ids[i]), jstr(env, names[facings[i] == 0 || facings[i] == 1 ? facings[i] : 2]));
        check_exc(env);
        (*env)->SetObjectArrayElement(env, list, i, info);
    }
    return list;
}

/* focus and exposure points are supported on the camera in use once it captures */
static int camera_in_use(JNIEnv *env, jlong h, jstring deviceId) {
    Engine *e = engine_get(h);
    char id[64], used[64];
    return e && (e->videoStarted || e->previewStarted) && !strcmp(cstr(env, deviceId, id, sizeof id), camera_id(env, e->front, used));
}

JNIEXPORT jboolean JNICALL CAM(isCameraFocusSupported)(JNIEnv *env, jobject self, jlong h, jstring deviceId) {
    return camera_in_use(env, h, deviceId) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL CAM(isCameraExposureSupported)(JNIEnv *env, jobject self, jlong h, jstring deviceId) {
    return camera_in_use(env, h, deviceId) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL CAM(setCameraFocusPointInPreview)(JNIEnv *env, jobject self, jlong h, jfloat x, jfloat y, jstring deviceId) {
    return camera_in_use(env, h, deviceId) ? OK : INVALID_STATE;
}

JNIEXPORT jint JNICALL CAM(setCameraExposurePointInPreview)(JNIEnv *env, jobject self, jlong h, jfloat x, jfloat y, jstring deviceId) {
    return camera_in_use(env, h, deviceId) ? OK : INVALID_STATE;
}

/* ---- screen share: the engine drives video.pano.rtc.impl.screen.ScreenCapturer ---- */

JNIEXPORT jint JNICALL ENG(startScreen)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = engine_get(h);
    if (!e) {
        return INVALID_STATE;
    }
    if (!e->capturer) {
        jclass c = (*env)->FindClass(env, "video/pano/rtc/impl/screen/ScreenCapturer");
        jmethodID ctor = c ? (*env)->GetMethodID(env, c, "<init>", "(J)V") : NULL;
        jobject capturer = ctor ? (*env)->NewObject(env, c, ctor, h) : NULL;
        check_exc(env);
        set_ref(env, &e->capturer, capturer);
    }
    jint r = FAILED;
    if (e->capturer) {
        call_int(env, e->capturer, "setMaxCaptureSize", "(II)I", 1920, 1080);
        call_int(env, e->capturer, "setCaptureFps", "(I)I", 15);
        r = call_int(env, e->capturer, "start", "()I");
        if (r == OK) {
            e->screenFrames = e->screenBytes = 0;
            e->screenStartMs = now_ms();
        } else if (r != INVALID_STATE) {
            set_ref(env, &e->capturer, NULL);
        }
    }
    call_void(env, e->cb, "onScreenStartResult", "(I)V", r);
    return r;
}

JNIEXPORT jint JNICALL ENG(stopScreen)(JNIEnv *env, jobject self, jlong h) {
    Engine *e = engine_get(h);
    if (!e || !e->capturer) {
        return INVALID_STATE;
    }
    jint r = call_int(env, e->capturer, "stop", "()I");
    set_ref(env, &e->capturer, NULL);
    return r;
}

JNIEXPORT void JNICALL CAP(nativeCapturerStarted)(JNIEnv *env, jclass c, jlong h, jboolean success) {
    Engine *e = engine_get(h);
    if (e) {
        e->screenStarted = success;
    }
}

JNIEXPORT void JNICALL CAP(nativeCapturerStopped)(JNIEnv *env, jclass c, jlong h) {
    Engine *e = engine_get(h);
    if (e) {
        e->screenStarted = 0;
    }
}

JNIEXPORT void JNICALL CAP(nativeCapturerError)(JNIEnv *env, jclass c, jlong h, jint error) {
    Engine *e = engine_get(h);
    if (e) {
        e->screenStarted = 0;
    }
}

static int int_field(JNIEnv *env, jobject obj, const char *name) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, name, "I");
    (*env)->DeleteLocalRef(env, c);
    check_exc(env);
    return f ? (*env)->GetIntField(env, obj, f) : 0;
}

JNIEXPORT void JNICALL CAP(nativeOnFrameCaptured)(JNIEnv *env, jclass c, jlong h, jobjectArray buffers, jobject format, jlong ts) {
    Engine *e = engine_get(h);
    if (!e || !buffers || !format) {
        return;
    }
    long long size = 0;
    for (jsize i = 0; i < (*env)->GetArrayLength(env, buffers); i++) {
        jobject b = (*env)->GetObjectArrayElement(env, buffers, i);
        size += b ? (*env)->GetDirectBufferCapacity(env, b) : 0;
        (*env)->DeleteLocalRef(env, b);
    }
    e->screenW = int_field(env, format, "width");
    e->screenH = int_field(env, format, "height");
    e->screenFrames++;
    e->screenBytes += size;
    e->lastScreenBytes = size;
    send_video_stats(env, e, "stx", 0, e->screenFrames, e->screenBytes, e->screenStartMs, e->screenW, e->screenH);
}

JNIEXPORT void JNICALL CAP(nativeResendLastFrame)(JNIEnv *env, jclass c, jlong h) {
    Engine *e = engine_get(h);
    if (e && e->lastScreenBytes > 0) {
        e->screenFrames++;
        e->screenBytes += e->lastScreenBytes;
    }
}

/* ---- remote control ---- */

JNIEXPORT jint JNICALL RC(setCallback)(JNIEnv *env, jobject self, jlong h, jobject callback) {
    Engine *e = engine_get(h);
    if (!e) {
        return INVALID_STATE;
    }
    set_ref(env, &e->remote, callback);
    return OK;
}

/* a 32x32 ARGB arrow: the left edge and the diagonal bound a white body with a black outline */
static jobject make_cursor(JNIEnv *env) {
    jclass mc = (*env)->FindClass(env, "video/pano/rtc/remotecontrol/MouseCursor");
    jclass ic = mc ? (*env)->FindClass(env, "video/pano/rtc/remotecontrol/MouseCursor$IconData") : NULL;
    jmethodID mctor = ic ? (*env)->GetMethodID(env, mc, "<init>", "()V") : NULL;
    jmethodID ictor = mctor ? (*env)->GetMethodID(env, ic, "<init>", "()V") : NULL;
    jobject cursor = ictor ? (*env)->NewObject(env, mc, mctor) : NULL;
    jobject icon = cursor ? (*env)->NewObject(env, ic, ictor) : NULL;
    jobjectArray icons = icon ? (*env)->NewObjectArray(env, 1, ic, icon) : NULL;
    jbyteArray data = icons ? (*env)->NewByteArray(env, 32 * 32 * 4) : NULL;
    check_exc(env);
    if (!data) {
        return NULL;
    }
    jbyte px[32 * 32 * 4];
    for (int y = 0; y < 32; y++) {
        for (int x = 0; x < 32; x++) {
            int inside = x <= y && x + y / 2 < 24, edge = inside && (x == 0 || x == y || x + y / 2 >= 23);
            jbyte *p = px + (y * 32 + x) * 4;
            p[0] = p[1] = p[2] = (jbyte)(edge ? 0 : 255);
            p[3] = (jbyte)(inside ? 255 : 0);
        }
    }
    (*env)->SetByteArrayRegion(env, data, 0, sizeof px, px);
    jfieldID f;
    f = (*env)->GetFieldID(env, ic, "data", "[B");
    if (f) (*env)->SetObjectField(env, icon, f, data);
    const char *dims[] = {"width", "height"};
    for (int i = 0; i < 2; i++) {
        f = (*env)->GetFieldID(env, ic, dims[i], "I");
        if (f) (*env)->SetIntField(env, icon, f, 32);
    }
    f = (*env)->GetFieldID(env, ic, "stride", "I");
    if (f) (*env)->SetIntField(env, icon, f, 32 * 4);
    f = (*env)->GetFieldID(env, mc, "icons", "[Lvideo/pano/rtc/remotecontrol/MouseCursor$IconData;");
    if (f) (*env)->SetObjectField(env, cursor, f, icons);
    check_exc(env);
    return cursor;
}

JNIEXPORT jint JNICALL RC(requestControl)(JNIEnv *env, jobject self, jlong h, jlong userId, jboolean elevate) {
    Engine *e = engine_get(h);
    if (!e || !e->joined) {
        return INVALID_STATE;
    }
    e->controlUser = userId;
    call_void(env, e->remote, "onRemoteControlResponse", "(JI)V", userId, OK);
    RemoteUser *u = remote_user(e, userId);
    /* the cursor image comes with the controlled user's screen, so only while it is subscribed */
    if (u && u->screen && e->controlUser == userId) {
        jobject cursor = make_cursor(env);
        if (cursor) {
            call_void(env, e->remote, "onRemoteControlMouseCursor", "(JLvideo/pano/rtc/remotecontrol/MouseCursor;)V", userId, cursor);
        }
    }
    return OK;
}

JNIEXPORT jint JNICALL RC(cancelControl)(JNIEnv *env, jobject self, jlong h, jlong userId) {
    Engine *e = engine_get(h);
    if (!e || e->controlUser != userId) {
        return INVALID_STATE;
    }
    e->controlUser = -1;
    return OK;
}

/* events go to the controlled user only */
static jint control_target(jlong h, jlong userId) {
    Engine *e = engine_get(h);
    return (e && e->controlUser == userId && userId != -1) ? OK : INVALID_STATE;
}

JNIEXPORT jint JNICALL RC(sendMouseEvent)(JNIEnv *env, jobject self, jlong h, jlong userId, jint type, jint button, jfloat x, jfloat y) {
    return control_target(h, userId);
}

JNIEXPORT jint JNICALL RC(sendDeltaMouseEvent)(JNIEnv *env, jobject self, jlong h, jlong userId, jint type, jint button, jfloat dx, jfloat dy) {
    return control_target(h, userId);
}

JNIEXPORT jint JNICALL RC(sendKeyboardEvent)(JNIEnv *env, jobject self, jlong h, jlong userId, jint type, jint keyCode) {
    return control_target(h, userId);
}

JNIEXPORT jint JNICALL RC(setModifierFlags)(JNIEnv *env, jobject self, jlong h, jlong userId, jint flags) {
    return control_target(h, userId);
}

ACCEPT(RC(acceptControl), jlong userId)
ACCEPT(RC(rejectControl), jlong userId)
