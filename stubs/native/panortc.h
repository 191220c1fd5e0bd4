/* Stand-in for the native engine library libpanortc (a whole media/whiteboard engine with a server
 * connection, which cannot be had here). It makes no network calls. Shared state and helpers. */
#ifndef PANORTC_STANDIN_H
#define PANORTC_STANDIN_H

#include <jni.h>

/* QResult values */
#define OK 0
#define FAILED -2
#define INVALID_ARGS -3
#define INVALID_STATE -4
#define NOT_SUPPORTED -9

#define MAX_WB 8
#define MAX_FILES 32
#define MAX_SHAPES 32
#define MAX_ITEMS 256
#define MAX_POINTS 128
#define MAX_ANNO 8
#define MAX_USERS 8

/* file types reported by WBGetFileInfo: 1 whiteboard (the WBDocInfo default), 2 images, 3 web page, 4 PDF, 5 external contents */
enum { FILE_BOARD = 1, FILE_IMAGES, FILE_WEB, FILE_PDF, FILE_EXT };
enum { ITEM_STROKE, ITEM_TEXT, ITEM_IMAGE };

typedef struct {
    char id[160], name[256], url[512], docId[256];
    int type, number, page, pages;
    long long creator;
} WbFile;

typedef struct {
    int kind, file, page, tool, lineWidth, fontSize, fontStyle, npts;
    float color[4], x, y, pts[MAX_POINTS * 2];
    char text[256];
} WbItem;

typedef struct {
    char id[160], url[512];
    int playing, repeat, error;
    float time;
} WbShape;

typedef struct {
    char id[128];
    jobject cb;
    int tool, role, lineWidth, fillType, fontSize, fontStyle, viewW, viewH, scaleMove, remoteCursor, seq;
    float scale, fg[4], fill[4], bg[4];
    char cachePath[512], background[512];
    WbFile files[MAX_FILES];
    int nfiles, cur;
    WbShape shapes[MAX_SHAPES];
    int nshapes;
    WbItem items[MAX_ITEMS];
    int nitems, ndone, drawing, selected;
    WbItem pending;
} Whiteboard;

typedef struct {
    char id[128];
    jobject cb;
    int tool, role, viewW, viewH;
} Annotation;

typedef struct {
    long long id, frames, bytes, videoMs;
    int w, h, audio, video, screen;
} RemoteUser;

typedef struct {
    long long handle;
    jobject cb, stats, indication, factory, remote, capturer, captureProc, renderProc;
    int joined, audioStarted, audioMuted, micMuted, recording, playback, playoutMuted;
    int videoStarted, previewStarted, videoMuted, front, position, videoW, videoH;
    int recordVolume, playoutVolume, screenStarted, screenW, screenH, sampleRate, channels;
    int texture; /* local camera frames as GL textures: the Android config carries an EGL shared context */
    long long userId, controlUser, startCpu, startMs, videoStartMs, screenStartMs;
    long long videoFrames, videoBytes, screenFrames, screenBytes, lastScreenBytes;
    char channelId[256], userName[256];
    RemoteUser users[MAX_USERS];
    int nusers;
    Whiteboard wbs[MAX_WB];
    int nwbs;
    char curWb[128];
    Annotation annos[MAX_ANNO];
    int nannos;
} Engine;

Engine *engine_get(jlong handle);
void check_exc(JNIEnv *env);
void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jint call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jobject call_obj(JNIEnv *env, jobject obj, const char *name, const char *sig, ...);
jstring jstr(JNIEnv *env, const char *s);
const char *cstr(JNIEnv *env, jstring s, char *buf, int size);
void set_ref(JNIEnv *env, jobject *slot, jobject obj);
int write_bmp(const char *path, int w, int h, const unsigned char *rgb);
void whiteboards_release(JNIEnv *env, Engine *e);

#endif
