/* Stand-in for the native engine library libpanortc (a whole media/whiteboard engine with a server
 * connection, which cannot be had here). It makes no network calls. This file: whiteboards
 * (WBNative, RtcWbDrawer), course pages (PanoCoursePageFactory and the Pano*View natives) and
 * annotations (AnnoNative). Every WBNative call acts on the engine's current whiteboard. */
#include "panortc.h"

#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define WB(name) Java_video_pano_rtc_impl_whiteboard_WBNative_##name
#define DRAWER(name) Java_video_pano_rtc_impl_whiteboard_RtcWbDrawer_##name
#define ANNO(name) Java_video_pano_rtc_impl_whiteboard_AnnoNative_##name
/* the current whiteboard of a live engine, or the error code */
#define CURRENT_WB(e, wb) \
    Engine *e = engine_get(h); \
    Whiteboard *wb = e ? wb_find(e, e->curWb, 1) : NULL; \
    if (!wb) return INVALID_STATE;
/* a native that only needs the current whiteboard: OK or InvalidState */
#define WB_ACCEPT(name, ...) \
    JNIEXPORT jint JNICALL WB(name)(JNIEnv *env, jclass c, jlong h, ##__VA_ARGS__) { CURRENT_WB(e, wb) return OK; }
/* stores an argument in the current whiteboard */
#define WB_SET(name, type, field) \
    JNIEXPORT jint JNICALL WB(name)(JNIEnv *env, jclass c, jlong h, type value) { CURRENT_WB(e, wb) wb->field = value; return OK; }
#define WB_COLOR(name, field) \
    JNIEXPORT jint JNICALL WB(name)(JNIEnv *env, jclass c, jlong h, jfloat r, jfloat g, jfloat b, jfloat a) { \
        CURRENT_WB(e, wb) wb->field[0] = r; wb->field[1] = g; wb->field[2] = b; wb->field[3] = a; return OK; }

static Whiteboard *wb_find(Engine *e, const char *id, int create) {
    for (int i = 0; i < e->nwbs; i++) {
        if (!strcmp(e->wbs[i].id, id)) {
            return &e->wbs[i];
        }
    }
    if (!create || e->nwbs == MAX_WB || !id[0]) {
        return NULL;
    }
    Whiteboard *wb = &e->wbs[e->nwbs++];
    memset(wb, 0, sizeof *wb);
    snprintf(wb->id, sizeof wb->id, "%s", id);
    wb->scale = 1;
    wb->lineWidth = 2;
    wb->fontSize = 24;
    wb->scaleMove = 1;
    wb->fg[3] = wb->fill[3] = 1;
    wb->bg[0] = wb->bg[1] = wb->bg[2] = wb->bg[3] = 1;
    wb->selected = -1;
    /* every whiteboard starts with its own blank board file of one page */
    WbFile *f = &wb->files[wb->nfiles++];
    snprintf(f->id, sizeof f->id, "%s-%d", id, wb->seq++);
    strcpy(f->name, "whiteboard");
    f->type = FILE_BOARD;
    f->pages = 1;
    return wb;
}

void whiteboards_release(JNIEnv *env, Engine *e) {
    for (int i = 0; i < e->nwbs; i++) {
        set_ref(env, &e->wbs[i].cb, NULL);
    }
    for (int i = 0; i < e->nannos; i++) {
        set_ref(env, &e->annos[i].cb, NULL);
    }
}

/* the whiteboard an id belongs to: the part before the last '-' (the factory's rule) */
static Whiteboard *wb_of_id(Engine *e, const char *id) {
    char wbId[160];
    snprintf(wbId, sizeof wbId, "%s", id);
    char *dash = strrchr(wbId, '-');
    if (dash) {
        *dash = 0;
    }
    return wb_find(e, wbId, 0);
}

static void factory(JNIEnv *env, Engine *e, const char *method, const char *id, const char *url) {
    jstring jid = jstr(env, id), jurl = url ? jstr(env, url) : NULL;
    if (url) {
        call_void(env, e->factory, method, "(Ljava/lang/String;Ljava/lang/String;)V", jid, jurl);
    } else {
        call_void(env, e->factory, method, "(Ljava/lang/String;)V", jid);
    }
}

static void wb_event_id(JNIEnv *env, Whiteboard *wb, const char *method, int code, const char *id) {
    call_void(env, wb->cb, method, "(ILjava/lang/String;)V", code, jstr(env, id));
}

static WbFile *cur_file(Whiteboard *wb) {
    return &wb->files[wb->cur];
}

static void pages_changed(JNIEnv *env, Whiteboard *wb) {
    call_void(env, wb->cb, "onPageNumberChanged", "(II)V", cur_file(wb)->page, cur_file(wb)->pages);
}

static int file_index(Whiteboard *wb, const char *id) {
    if (!id[0]) {
        return wb->cur;
    }
    for (int i = 0; i < wb->nfiles; i++) {
        if (!strcmp(wb->files[i].id, id)) {
            return i;
        }
    }
    return -1;
}

/* web pages and PDFs live in the course page view; board and image files are drawn by the engine */
static void show_file(JNIEnv *env, Engine *e, WbFile *f, int show) {
    if (f->type == FILE_WEB) {
        factory(env, e, show ? "show" : "hide", f->id, NULL);
    } else if (f->type == FILE_PDF) {
        factory(env, e, show ? "showPdf" : "hidePdf", f->id, NULL);
    }
}

static void switch_file(JNIEnv *env, Engine *e, Whiteboard *wb, int index) {
    if (index != wb->cur) {
        show_file(env, e, cur_file(wb), 0);
        wb->cur = index;
        show_file(env, e, cur_file(wb), 1);
    }
    pages_changed(env, wb);
}

/* writes "<wbId>-<n>" (the course page factory's routing rule) into id[160] and returns n */
static int new_id(Whiteboard *wb, char *id) {
    char buf[160];
    snprintf(buf, sizeof buf, "%s-%d", wb->id, wb->seq);
    memcpy(id, buf, sizeof buf);
    return wb->seq++;
}

/* records a new file and makes it current; for web pages and PDFs the course page view opens it */
static WbFile *add_file(JNIEnv *env, Engine *e, Whiteboard *wb, int type, const char *name, const char *url, int pages) {
    if (wb->nfiles == MAX_FILES) {
        return NULL;
    }
    WbFile *f = &wb->files[wb->nfiles];
    memset(f, 0, sizeof *f);
    f->number = new_id(wb, f->id);
    snprintf(f->name, sizeof f->name, "%s", name ? name : "");
    snprintf(f->url, sizeof f->url, "%s", url ? url : "");
    f->type = type;
    f->pages = pages > 0 ? pages : 1;
    f->creator = e->userId;
    if (type == FILE_WEB) {
        factory(env, e, "open", f->id, f->url);
    } else if (type == FILE_PDF) {
        factory(env, e, "openPdf", f->id, f->url);
    }
    wb->nfiles++;
    /* the view just opened is shown already (showing a PDF view again re-adds it, which drops its document) */
    show_file(env, e, cur_file(wb), 0);
    wb->cur = wb->nfiles - 1;
    pages_changed(env, wb);
    return f;
}

static jstring file_id(JNIEnv *env, WbFile *f) {
    return jstr(env, f ? f->id : "");
}

static int list_size(JNIEnv *env, jobject list) {
    return list ? call_int(env, list, "size", "()I") : 0;
}

static void content_updated(JNIEnv *env, Whiteboard *wb) {
    call_void(env, wb->cb, "onContentUpdated", "()V");
}

/* ---- whiteboard selection, callback, view ---- */

JNIEXPORT jint JNICALL WB(WBSwitch)(JNIEnv *env, jclass c, jlong h, jstring wbId) {
    Engine *e = engine_get(h);
    char id[128];
    if (!e) {
        return INVALID_STATE;
    }
    if (!wb_find(e, cstr(env, wbId, id, sizeof id), 1)) {
        return INVALID_ARGS;
    }
    strcpy(e->curWb, id);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_welvavia_rtc_impl_RtcEngineImpl_switchWhiteboard(JNIEnv *env, jobject self, jlong h, jstring wbId) {
    return WB(WBSwitch)(env, NULL, h, wbId);
}

JNIEXPORT jstring JNICALL WB(WBGetCurrentWhiteboardId)(JNIEnv *env, jclass c, jlong h) {
    Engine *e = engine_get(h);
    return jstr(env, e ? e->curWb : "");
}

JNIEXPORT jint JNICALL WB(WBSetCallback)(JNIEnv *env, jclass c, jlong h, jobject callback) {
    CURRENT_WB(e, wb)
    set_ref(env, &wb->cb, callback);
    return OK;
}

JNIEXPORT jint JNICALL WB(WBSetRoleType)(JNIEnv *env, jclass c, jlong h, jint role) {
    CURRENT_WB(e, wb)
    wb->role = role;
    call_void(env, wb->cb, "onRoleTypeChanged", "(I)V", role);
    return OK;
}

JNIEXPORT jint JNICALL WB(WBUpdateViewSize)(JNIEnv *env, jclass c, jlong h, jint w, jint ht) {
    CURRENT_WB(e, wb)
    if (w <= 0 || ht <= 0) {
        return INVALID_ARGS;
    }
    wb->viewW = w;
    wb->viewH = ht;
    return OK;
}

WB_ACCEPT(WBOpen, jobject view)
WB_ACCEPT(WBSurfaceReady, jobject surface)
WB_ACCEPT(WBSurfaceDestroyed)
WB_ACCEPT(WBClose)
WB_ACCEPT(WBLeave)
WB_ACCEPT(WBStop)

/* ---- tools, colours, fonts, scale ---- */

WB_SET(WBSetToolType, jint, tool)
WB_SET(WBSetLineWidth, jint, lineWidth)
WB_SET(WBSetFillType, jint, fillType)
WB_SET(WBSetFontStyle, jint, fontStyle)
WB_SET(WBSetFontSize, jint, fontSize)
WB_SET(WBEnableScaleMove, jboolean, scaleMove)
WB_COLOR(WBSetFillColor, fill)
WB_COLOR(WBSetForegroundColor, fg)
WB_COLOR(WBSetBackgroundColor, bg)
WB_ACCEPT(WBSetBackgroundImageScalingMode, jint mode)
WB_ACCEPT(WBAddStamp, jstring name, jstring url, jboolean selected)
WB_ACCEPT(WBSetStamp, jstring stampId)
WB_ACCEPT(WBEnableShowDraws, jboolean show)
WB_ACCEPT(WBEnableAutoSelected, jboolean value)
WB_ACCEPT(WBEnableCursorPosSync, jboolean value)

JNIEXPORT jint JNICALL WB(WBGetToolType)(JNIEnv *env, jclass c, jlong h) {
    CURRENT_WB(e, wb)
    return wb->tool;
}

JNIEXPORT jint JNICALL WB(WBSetCurrentScaleFactor)(JNIEnv *env, jclass c, jlong h, jfloat scale) {
    CURRENT_WB(e, wb)
    if (scale <= 0) {
        return INVALID_ARGS;
    }
    wb->scale = scale;
    call_void(env, wb->cb, "onViewScaleChanged", "(F)V", (jdouble)scale);
    return OK;
}

JNIEXPORT jfloat JNICALL WB(WBGetCurrentScaleFactor)(JNIEnv *env, jclass c, jlong h) {
    Engine *e = engine_get(h);
    Whiteboard *wb = e ? wb_find(e, e->curWb, 1) : NULL;
    return wb ? wb->scale : 1;
}

JNIEXPORT jint JNICALL WB(WBSetFileCachePath)(JNIEnv *env, jclass c, jlong h, jstring path) {
    CURRENT_WB(e, wb)
    cstr(env, path, wb->cachePath, sizeof wb->cachePath);
    return OK;
}

JNIEXPORT jint JNICALL WB(WBSetBackgroundImage)(JNIEnv *env, jclass c, jlong h, jstring url, jint page) {
    CURRENT_WB(e, wb)
    if (page < 0 || page >= cur_file(wb)->pages) {
        return INVALID_ARGS;
    }
    cstr(env, url, wb->background, sizeof wb->background);
    content_updated(env, wb);
    return OK;
}

/* the local user's cursor is shown as a label on the course page view */
JNIEXPORT jint JNICALL WB(WBEnableShowRemoteCursor)(JNIEnv *env, jclass c, jlong h, jboolean show) {
    CURRENT_WB(e, wb)
    char label[200], name[256];
    snprintf(label, sizeof label, "%s-cursor%lld", wb->id, e->userId);
    if (show && !wb->remoteCursor) {
        snprintf(name, sizeof name, "%s", e->userName[0] ? e->userName : label + strlen(wb->id) + 7);
        factory(env, e, "addCursor", label, name);
        int argb = 0xff000000 | (int)(wb->fg[0] * 255) << 16 | (int)(wb->fg[1] * 255) << 8 | (int)(wb->fg[2] * 255);
        call_void(env, e->factory, "updateCursor", "(Ljava/lang/String;FFII)V", jstr(env, label),
                  (jdouble)(wb->viewW / 2), (jdouble)(wb->viewH / 2), argb, 0);
    } else if (!show && wb->remoteCursor) {
        factory(env, e, "removeCursor", label, NULL);
    }
    wb->remoteCursor = show;
    return OK;
}

/* ---- pages (of the current file) ---- */

static void shift_pages(Whiteboard *wb, int file, int from, int delta) {
    for (int i = 0; i < wb->nitems; i++) {
        if (wb->items[i].file == file && wb->items[i].page >= from) {
            wb->items[i].page += delta;
        }
    }
}

JNIEXPORT jint JNICALL WB(WBAddPage)(JNIEnv *env, jclass c, jlong h, jboolean autoSwitch) {
    CURRENT_WB(e, wb)
    WbFile *f = cur_file(wb);
    f->pages++;
    if (autoSwitch) {
        f->page = f->pages - 1;
    }
    pages_changed(env, wb);
    return OK;
}

JNIEXPORT jint JNICALL WB(WBInsertPage)(JNIEnv *env, jclass c, jlong h, jint page, jboolean autoSwitch) {
    CURRENT_WB(e, wb)
    WbFile *f = cur_file(wb);
    if (page < 0 || page > f->pages) {
        return INVALID_ARGS;
    }
    shift_pages(wb, f->number, page, 1);
    f->pages++;
    if (autoSwitch) {
        f->page = page;
    } else if (f->page >= page) {
        f->page++;
    }
    pages_changed(env, wb);
    return OK;
}

JNIEXPORT jint JNICALL WB(WBRemovePage)(JNIEnv *env, jclass c, jlong h, jint page, jboolean switchNext) {
    CURRENT_WB(e, wb)
    WbFile *f = cur_file(wb);
    if (page < 0 || page >= f->pages) {
        return INVALID_ARGS;
    }
    if (f->pages == 1) {
        return INVALID_STATE;
    }
    int kept = 0, done = wb->ndone;
    for (int i = 0; i < wb->nitems; i++) {
        if (wb->items[i].file != f->number || wb->items[i].page != page) {
            wb->items[kept++] = wb->items[i];
        } else if (i < done) {
            wb->ndone--;
        }
    }
    wb->nitems = kept;
    shift_pages(wb, f->number, page + 1, -1);
    f->pages--;
    if (f->page > page || (f->page == page && !switchNext && page > 0)) {
        f->page--;
    }
    if (f->page >= f->pages) {
        f->page = f->pages - 1;
    }
    pages_changed(env, wb);
    return OK;
}

JNIEXPORT jint JNICALL WB(WBGotoPage)(JNIEnv *env, jclass c, jlong h, jint page) {
    CURRENT_WB(e, wb)
    if (page < 0 || page >= cur_file(wb)->pages) {
        return INVALID_ARGS;
    }
    cur_file(wb)->page = page;
    pages_changed(env, wb);
    return OK;
}

JNIEXPORT jint JNICALL WB(WBPrevPage)(JNIEnv *env, jclass c, jlong h) {
    CURRENT_WB(e, wb)
    return cur_file(wb)->page > 0 ? WB(WBGotoPage)(env, c, h, cur_file(wb)->page - 1) : INVALID_STATE;
}

JNIEXPORT jint JNICALL WB(WBNextPage)(JNIEnv *env, jclass c, jlong h) {
    CURRENT_WB(e, wb)
    return cur_file(wb)->page < cur_file(wb)->pages - 1 ? WB(WBGotoPage)(env, c, h, cur_file(wb)->page + 1) : INVALID_STATE;
}

JNIEXPORT jint JNICALL WB(WBGetCurrentPageNumber)(JNIEnv *env, jclass c, jlong h) {
    CURRENT_WB(e, wb)
    return cur_file(wb)->page;
}

JNIEXPORT jint JNICALL WB(WBGetTotalNumberOfPages)(JNIEnv *env, jclass c, jlong h) {
    CURRENT_WB(e, wb)
    return cur_file(wb)->pages;
}

WB_ACCEPT(WBPrevStep)
WB_ACCEPT(WBNextStep)

/* ---- contents: strokes and texts of the current page, with undo and redo ---- */

static WbItem *new_item(Whiteboard *wb, int kind) {
    wb->nitems = wb->ndone;
    if (wb->nitems == MAX_ITEMS) {
        return NULL;
    }
    WbItem *it = &wb->items[wb->nitems];
    memset(it, 0, sizeof *it);
    it->kind = kind;
    it->file = cur_file(wb)->number;
    it->page = cur_file(wb)->page;
    it->tool = wb->tool;
    it->lineWidth = wb->lineWidth;
    memcpy(it->color, wb->fg, sizeof it->color);
    return it;
}

static void commit_item(JNIEnv *env, Whiteboard *wb) {
    wb->ndone = ++wb->nitems;
    content_updated(env, wb);
}

JNIEXPORT jint JNICALL WB(WBUndo)(JNIEnv *env, jclass c, jlong h) {
    CURRENT_WB(e, wb)
    if (wb->ndone == 0) {
        return INVALID_STATE;
    }
    wb->ndone--;
    content_updated(env, wb);
    return OK;
}

JNIEXPORT jint JNICALL WB(WBRedo)(JNIEnv *env, jclass c, jlong h) {
    CURRENT_WB(e, wb)
    if (wb->ndone == wb->nitems) {
        return INVALID_STATE;
    }
    wb->ndone++;
    content_updated(env, wb);
    return OK;
}

/* removes the items of one file (file -1: every file), of one page of it when page >= 0 */
static void clear_items(JNIEnv *env, Whiteboard *wb, int file, int page) {
    int kept = 0;
    for (int i = 0; i < wb->ndone; i++) {
        WbItem *it = &wb->items[i];
        if ((file >= 0 && it->file != file) || (page >= 0 && it->page != page)) {
            wb->items[kept++] = *it;
        }
    }
    wb->nitems = wb->ndone = kept;
    content_updated(env, wb);
}

JNIEXPORT jint JNICALL WB(WBClearContents)(JNIEnv *env, jclass c, jlong h, jboolean curPage, jint type) {
    CURRENT_WB(e, wb)
    clear_items(env, wb, curPage ? cur_file(wb)->number : -1, curPage ? cur_file(wb)->page : -1);
    if (!curPage) {
        for (int i = 0; i < wb->nshapes; i++) {
            factory(env, e, "closeMedia", wb->shapes[i].id, NULL);
        }
        wb->nshapes = 0;
    }
    return OK;
}

/* every item here was drawn by the local user */
JNIEXPORT jint JNICALL WB(WBClearUserContents)(JNIEnv *env, jclass c, jlong h, jlong userId, jboolean curPage, jint type) {
    CURRENT_WB(e, wb)
    if (userId == e->userId) {
        clear_items(env, wb, curPage ? cur_file(wb)->number : -1, curPage ? cur_file(wb)->page : -1);
    }
    return OK;
}

JNIEXPORT jint JNICALL WB(WBClearDocContents)(JNIEnv *env, jclass c, jlong h, jstring fileId, jint type) {
    CURRENT_WB(e, wb)
    char id[160];
    int i = file_index(wb, cstr(env, fileId, id, sizeof id));
    if (i < 0) {
        return INVALID_ARGS;
    }
    clear_items(env, wb, wb->files[i].number, -1);
    return OK;
}

JNIEXPORT jint JNICALL WB(WBAddImage)(JNIEnv *env, jclass c, jlong h, jstring path) {
    CURRENT_WB(e, wb)
    WbItem *it = path ? new_item(wb, ITEM_IMAGE) : NULL;
    if (!it) {
        return path ? INVALID_STATE : INVALID_ARGS;
    }
    cstr(env, path, it->text, sizeof it->text);
    commit_item(env, wb);
    return OK;
}

/* audio and video shapes are played by a player view on the course page */
static jint add_media(JNIEnv *env, jlong h, jstring path) {
    CURRENT_WB(e, wb)
    if (!path) {
        return INVALID_ARGS;
    }
    if (wb->nshapes == MAX_SHAPES) {
        return INVALID_STATE;
    }
    WbShape *s = &wb->shapes[wb->nshapes++];
    memset(s, 0, sizeof *s);
    new_id(wb, s->id);
    cstr(env, path, s->url, sizeof s->url);
    factory(env, e, "openMedia", s->id, s->url);
    content_updated(env, wb);
    return OK;
}

JNIEXPORT jint JNICALL WB(WBAddAudio)(JNIEnv *env, jclass c, jlong h, jstring path) {
    return add_media(env, h, path);
}

JNIEXPORT jint JNICALL WB(WBAddVideo)(JNIEnv *env, jclass c, jlong h, jstring path) {
    return add_media(env, h, path);
}

/* ---- snapshots: the board layer (background colour and strokes) is written as a BMP ---- */

static void plot(unsigned char *rgb, int w, int h, int x, int y, int r, const unsigned char *col) {
    for (int dy = -r; dy <= r; dy++) {
        for (int dx = -r; dx <= r; dx++) {
            if (x + dx >= 0 && x + dx < w && y + dy >= 0 && y + dy < h) {
                memcpy(rgb + ((size_t)(y + dy) * w + x + dx) * 3, col, 3);
            }
        }
    }
}

static void line(unsigned char *rgb, int w, int h, float x0, float y0, float x1, float y1, int r, const unsigned char *col) {
    float dx = x1 > x0 ? x1 - x0 : x0 - x1, dy = y1 > y0 ? y1 - y0 : y0 - y1;
    int steps = (int)(dx > dy ? dx : dy) + 1;
    for (int i = 0; i <= steps; i++) {
        plot(rgb, w, h, (int)(x0 + (x1 - x0) * i / steps), (int)(y0 + (y1 - y0) * i / steps), r, col);
    }
}

static void draw_stroke(unsigned char *rgb, int w, int h, const WbItem *it) {
    unsigned char col[3] = {(unsigned char)(it->color[0] * 255), (unsigned char)(it->color[1] * 255), (unsigned char)(it->color[2] * 255)};
    int r = it->lineWidth / 2 > 8 ? 8 : it->lineWidth / 2, n = it->npts;
    const float *p = it->pts, *q = it->pts + (n - 1) * 2;
    if (it->tool == 3) { /* rectangle */
        float xs[] = {p[0], q[0], q[0], p[0]}, ys[] = {p[1], p[1], q[1], q[1]};
        for (int i = 0; i < 4; i++) {
            line(rgb, w, h, xs[i], ys[i], xs[(i + 1) % 4], ys[(i + 1) % 4], r, col);
        }
    } else if (it->tool == 4) { /* ellipse in the box of the two points, as 64 chords */
        float cx = (p[0] + q[0]) / 2, cy = (p[1] + q[1]) / 2, rx = (q[0] - p[0]) / 2, ry = (q[1] - p[1]) / 2;
        float co = 1, si = 0, step_co = 0.99518473f, step_si = 0.09801714f; /* cos and sin of 2*pi/64 */
        for (int i = 0; i < 64; i++) {
            float nco = co * step_co - si * step_si, nsi = si * step_co + co * step_si;
            line(rgb, w, h, cx + rx * co, cy + ry * si, cx + rx * nco, cy + ry * nsi, r, col);
            co = nco;
            si = nsi;
        }
    } else {
        for (int i = 0; i + 1 < n; i++) {
            line(rgb, w, h, p[i * 2], p[i * 2 + 1], p[i * 2 + 2], p[i * 2 + 3], r, col);
        }
    }
}

/* writes <dir>/whiteboard_<fileId>_<page>.bmp of the view size (1280x720 before the view reports one) */
static int snapshot_page(Whiteboard *wb, WbFile *f, const char *dir, char *path, int size) {
    int w = wb->viewW > 0 ? wb->viewW : 1280, h = wb->viewH > 0 ? wb->viewH : 720;
    unsigned char *rgb = malloc((size_t)w * h * 3), bg[3];
    if (!rgb) {
        return FAILED;
    }
    for (int i = 0; i < 3; i++) {
        bg[i] = (unsigned char)(wb->bg[i] * 255);
    }
    for (size_t i = 0; i < (size_t)w * h; i++) {
        memcpy(rgb + i * 3, bg, 3);
    }
    for (int i = 0; i < wb->ndone; i++) {
        if (wb->items[i].kind == ITEM_STROKE && wb->items[i].file == f->number && wb->items[i].page == f->page) {
            draw_stroke(rgb, w, h, &wb->items[i]);
        }
    }
    snprintf(path, size, "%s/whiteboard_%s_%d.bmp", dir, f->id, f->page);
    int r = write_bmp(path, w, h, rgb);
    free(rgb);
    return r == 0 ? OK : FAILED;
}

JNIEXPORT jint JNICALL WB(WBSnapshot)(JNIEnv *env, jclass c, jlong h, jint mode, jstring dir) {
    CURRENT_WB(e, wb)
    char d[512], path[800];
    if (!cstr(env, dir, d, sizeof d)[0]) {
        strcpy(d, wb->cachePath);
    }
    if (!d[0]) {
        return INVALID_ARGS;
    }
    int r = snapshot_page(wb, cur_file(wb), d, path, sizeof path);
    if (r == OK) {
        wb_event_id(env, wb, "onSnapshotComplete", OK, path);
    }
    return r;
}

/* a web page or PDF is saved by the course page view (its completion comes back through
 * PanoCoursePageFactory.onSnapshotComplete or PanoPdfView.onSnapshotComplete); other files here */
JNIEXPORT jint JNICALL WB(WBSaveDocToImages)(JNIEnv *env, jclass c, jlong h, jstring fileId, jstring dir) {
    CURRENT_WB(e, wb)
    char id[160], d[512], path[800];
    int i = file_index(wb, cstr(env, fileId, id, sizeof id));
    if (i < 0 || !cstr(env, dir, d, sizeof d)[0]) {
        return INVALID_ARGS;
    }
    WbFile *f = &wb->files[i];
    if (f->type == FILE_WEB) {
        call_void(env, e->factory, "snapshot", "(Ljava/lang/String;Ljava/lang/String;ZII)V", jstr(env, f->id), dir,
                  JNI_FALSE, wb->viewW, wb->viewH);
        return OK;
    }
    if (f->type == FILE_PDF) {
        factory(env, e, "snapshotPdf", f->id, d);
        return OK;
    }
    int r = snapshot_page(wb, f, d, path, sizeof path);
    if (r == OK) {
        call_void(env, wb->cb, "onSaveDoc", "(ILjava/lang/String;Ljava/lang/String;)V", OK, jstr(env, f->id), jstr(env, path));
    }
    return r;
}

/* ---- files and documents ---- */

static jobject get_field_obj(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    check_exc(env);
    return f ? (*env)->GetObjectField(env, obj, f) : NULL;
}

static void thumbnails(JNIEnv *env, Whiteboard *wb, WbFile *f, jobject thumbs) {
    if (f && thumbs && (*env)->GetArrayLength(env, thumbs) > 0) {
        call_void(env, wb->cb, "onDocThumbnailReady", "(Ljava/lang/String;[Ljava/lang/String;)V", jstr(env, f->id), thumbs);
    }
}

JNIEXPORT jstring JNICALL WB(WBAddH5File)(JNIEnv *env, jclass c, jlong h, jstring url, jstring name) {
    Engine *e = engine_get(h);
    Whiteboard *wb = e ? wb_find(e, e->curWb, 1) : NULL;
    char u[512], n[256];
    WbFile *f = wb && url ? add_file(env, e, wb, FILE_WEB, cstr(env, name, n, sizeof n), cstr(env, url, u, sizeof u), 1) : NULL;
    if (f) {
        snprintf(f->docId, sizeof f->docId, "%s", n);
        wb_event_id(env, wb, "onAddH5File", OK, f->id);
    }
    return file_id(env, f);
}

JNIEXPORT jstring JNICALL WB(WBAddBackgroundImages)(JNIEnv *env, jclass c, jlong h, jobject paths) {
    Engine *e = engine_get(h);
    Whiteboard *wb = e ? wb_find(e, e->curWb, 1) : NULL;
    int n = list_size(env, paths);
    WbFile *f = wb && n > 0 ? add_file(env, e, wb, FILE_IMAGES, "background", NULL, n) : NULL;
    if (f) {
        wb_event_id(env, wb, "onAddBackgroundImages", OK, f->id);
    }
    return file_id(env, f);
}

JNIEXPORT jstring JNICALL WB(WBAddDoc)(JNIEnv *env, jclass c, jlong h, jobject doc) {
    Engine *e = engine_get(h);
    Whiteboard *wb = e && doc ? wb_find(e, e->curWb, 1) : NULL;
    if (!wb) {
        return file_id(env, NULL);
    }
    char n[256], d[128];
    jobject urls = get_field_obj(env, doc, "urls", "[Ljava/lang/String;");
    cstr(env, get_field_obj(env, doc, "name", "Ljava/lang/String;"), n, sizeof n);
    cstr(env, get_field_obj(env, doc, "docId", "Ljava/lang/String;"), d, sizeof d);
    WbFile *f = add_file(env, e, wb, FILE_IMAGES, n, NULL, urls ? (*env)->GetArrayLength(env, urls) : 1);
    if (f) {
        snprintf(f->docId, sizeof f->docId, "%s", d);
    }
    thumbnails(env, wb, f, get_field_obj(env, doc, "thumbUrls", "[Ljava/lang/String;"));
    return file_id(env, f);
}

JNIEXPORT jstring JNICALL WB(WBAddDocWithExtHtml)(JNIEnv *env, jclass c, jlong h, jobject doc) {
    Engine *e = engine_get(h);
    Whiteboard *wb = e && doc ? wb_find(e, e->curWb, 1) : NULL;
    if (!wb) {
        return file_id(env, NULL);
    }
    char n[256], u[512];
    cstr(env, get_field_obj(env, doc, "name", "Ljava/lang/String;"), n, sizeof n);
    cstr(env, get_field_obj(env, doc, "url", "Ljava/lang/String;"), u, sizeof u);
    WbFile *f = add_file(env, e, wb, FILE_WEB, n, u, 1);
    thumbnails(env, wb, f, get_field_obj(env, doc, "thumbUrls", "[Ljava/lang/String;"));
    return file_id(env, f);
}

JNIEXPORT jstring JNICALL WB(WBAddDocWithExtContents)(JNIEnv *env, jclass c, jlong h, jobject doc) {
    Engine *e = engine_get(h);
    Whiteboard *wb = e && doc ? wb_find(e, e->curWb, 1) : NULL;
    char n[256];
    if (!wb) {
        return file_id(env, NULL);
    }
    cstr(env, get_field_obj(env, doc, "name", "Ljava/lang/String;"), n, sizeof n);
    return file_id(env, add_file(env, e, wb, FILE_EXT, n, NULL, call_int(env, doc, "getTotalPages", "()I")));
}

JNIEXPORT jstring JNICALL WB(WBCreateDocWithImages)(JNIEnv *env, jclass c, jlong h, jobject paths) {
    Engine *e = engine_get(h);
    Whiteboard *wb = e ? wb_find(e, e->curWb, 1) : NULL;
    int n = list_size(env, paths);
    WbFile *f = wb && n > 0 ? add_file(env, e, wb, FILE_IMAGES, "images", NULL, n) : NULL;
    if (f) {
        wb_event_id(env, wb, "onCreateDoc", OK, f->id);
    }
    return file_id(env, f);
}

static int has_ext(const char *path, const char *exts) {
    const char *dot = strrchr(path, '.');
    char ext[16];
    if (!dot || strlen(dot) > 8) {
        return 0;
    }
    snprintf(ext, sizeof ext, "%s.", dot);
    for (char *p = ext; *p; p++) {
        *p = (char)(*p >= 'A' && *p <= 'Z' ? *p + 32 : *p);
    }
    return strstr(exts, ext) != NULL;
}

/* PDFs open in the course page view, web pages too; images become an image document. Office
 * documents need the server's conversion, so they report NotSupported. */
JNIEXPORT jstring JNICALL WB(WBCreateDocWithFilePath)(JNIEnv *env, jclass c, jlong h, jstring path) {
    Engine *e = engine_get(h);
    Whiteboard *wb = e && path ? wb_find(e, e->curWb, 1) : NULL;
    char p[512];
    if (!wb) {
        return file_id(env, NULL);
    }
    cstr(env, path, p, sizeof p);
    const char *slash = strrchr(p, '/');
    const char *name = slash ? slash + 1 : p;
    int type = has_ext(p, ".pdf.") ? FILE_PDF : has_ext(p, ".html.htm.") ? FILE_WEB
             : has_ext(p, ".png.jpg.jpeg.bmp.gif.webp.") ? FILE_IMAGES : 0;
    char url[520]; /* the course page views load urls: a local path becomes a file: url */
    snprintf(url, sizeof url, "%s%s", p[0] == '/' ? "file://" : "", p);
    WbFile *f = type ? add_file(env, e, wb, type, name, url, 1) : NULL;
    wb_event_id(env, wb, "onCreateDoc", f ? OK : NOT_SUPPORTED, f ? f->id : "");
    return file_id(env, f);
}

JNIEXPORT jstring JNICALL WB(WBCreateDocWithConfig)(JNIEnv *env, jclass c, jlong h, jstring path, jobject config) {
    return WB(WBCreateDocWithFilePath)(env, c, h, path);
}

JNIEXPORT jint JNICALL WB(WBDeleteDoc)(JNIEnv *env, jclass c, jlong h, jstring fileId) {
    CURRENT_WB(e, wb)
    char id[160];
    int i = file_index(wb, cstr(env, fileId, id, sizeof id));
    if (i < 0) {
        return INVALID_ARGS;
    }
    if (i == 0) {
        return INVALID_STATE; /* the board file stays */
    }
    WbFile f = wb->files[i];
    if (f.type == FILE_WEB || f.type == FILE_PDF) {
        factory(env, e, f.type == FILE_WEB ? "close" : "closePdf", f.id, NULL);
    }
    clear_items(env, wb, f.number, -1);
    memmove(&wb->files[i], &wb->files[i + 1], (wb->nfiles - i - 1) * sizeof(WbFile));
    wb->nfiles--;
    int wasCurrent = wb->cur == i;
    if (wb->cur >= i) {
        wb->cur = wasCurrent ? 0 : wb->cur - 1;
    }
    wb_event_id(env, wb, "onDeleteDoc", OK, f.id);
    if (wasCurrent) {
        show_file(env, e, cur_file(wb), 1);
        pages_changed(env, wb);
    }
    return OK;
}

JNIEXPORT jint JNICALL WB(WBSwitchDoc)(JNIEnv *env, jclass c, jlong h, jstring fileId) {
    CURRENT_WB(e, wb)
    char id[160];
    int i = fileId ? file_index(wb, cstr(env, fileId, id, sizeof id)) : -1;
    if (i < 0) {
        return INVALID_ARGS;
    }
    switch_file(env, e, wb, i);
    wb_event_id(env, wb, "onSwitchDoc", OK, wb->files[i].id);
    return OK;
}

JNIEXPORT jobjectArray JNICALL WB(WBEnumFiles)(JNIEnv *env, jclass c, jlong h) {
    Engine *e = engine_get(h);
    Whiteboard *wb = e ? wb_find(e, e->curWb, 1) : NULL;
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jobjectArray ids = (*env)->NewObjectArray(env, wb ? wb->nfiles : 0, sc, NULL);
    for (int i = 0; wb && i < wb->nfiles; i++) {
        (*env)->SetObjectArrayElement(env, ids, i, jstr(env, wb->files[i].id));
    }
    return ids;
}

JNIEXPORT jstring JNICALL WB(WBGetCurrentFileId)(JNIEnv *env, jclass c, jlong h) {
    Engine *e = engine_get(h);
    Whiteboard *wb = e ? wb_find(e, e->curWb, 1) : NULL;
    return file_id(env, wb ? cur_file(wb) : NULL);
}

JNIEXPORT jint JNICALL WB(WBGetFileInfo)(JNIEnv *env, jclass c, jlong h, jstring fileId, jobject info) {
    CURRENT_WB(e, wb)
    char id[160];
    int i = file_index(wb, cstr(env, fileId, id, sizeof id));
    if (i < 0 || !info) {
        return INVALID_ARGS;
    }
    WbFile *f = &wb->files[i];
    const char *sig = "(Ljava/lang/String;)V";
    call_void(env, info, "setFileID", sig, jstr(env, f->id));
    call_void(env, info, "setName", sig, jstr(env, f->name));
    call_void(env, info, "setCreator", "(J)V", (jlong)f->creator);
    call_void(env, info, "setType", "(I)V", f->type);
    call_void(env, info, "setDocId", sig, jstr(env, f->docId));
    return OK;
}

/* ---- vision and messages: there is no other participant to reach ---- */

JNIEXPORT jint JNICALL WB(WBStartShareVision)(JNIEnv *env, jclass c, jlong h) {
    CURRENT_WB(e, wb)
    call_void(env, wb->cb, "onVisionShareStarted", "(J)V", (jlong)e->userId);
    return OK;
}

JNIEXPORT jint JNICALL WB(WBStopShareVision)(JNIEnv *env, jclass c, jlong h) {
    CURRENT_WB(e, wb)
    call_void(env, wb->cb, "onVisionShareStopped", "(J)V", (jlong)e->userId);
    return OK;
}

WB_ACCEPT(WBInitVision, jint w, jint ht, jboolean isWb)
WB_ACCEPT(WBResetVision)
WB_ACCEPT(WBStartFollowVision)
WB_ACCEPT(WBStopFollowVision)
WB_ACCEPT(WBSyncVision)
WB_ACCEPT(WBSendStringMessage, jlong toUserId, jstring message)
WB_ACCEPT(WBSendMessage, jlong toUserId, jbyteArray message)
WB_ACCEPT(WBBroadcastStringMessage, jstring message)
WB_ACCEPT(WBBroadcastMessage, jbyteArray message)
WB_ACCEPT(WBSendMessageToExternalHtml, jstring htmlId, jstring message)

/* ---- RtcWbDrawer: gestures and text of one whiteboard (by id) ---- */

static Whiteboard *drawer_wb(JNIEnv *env, jlong h, jstring wbId) {
    Engine *e = engine_get(h);
    char id[128];
    return e ? wb_find(e, cstr(env, wbId, id, sizeof id), 1) : NULL;
}

static void add_point(Whiteboard *wb, float x, float y) {
    WbItem *it = &wb->pending;
    if (it->npts > 1 && it->tool != 1) {
        it->npts = 1; /* line, rectangle and ellipse keep their first and last points */
    }
    if (it->npts < MAX_POINTS) {
        it->pts[it->npts * 2] = x;
        it->pts[it->npts * 2 + 1] = y;
        it->npts++;
    }
}

JNIEXPORT jint JNICALL DRAWER(WBActionBegin)(JNIEnv *env, jobject self, jlong h, jstring wbId, jfloat x, jfloat y) {
    Whiteboard *wb = drawer_wb(env, h, wbId);
    if (!wb) {
        return INVALID_STATE;
    }
    wb->drawing = wb->tool >= 1 && wb->tool <= 4;
    if (wb->drawing) {
        WbItem *it = new_item(wb, ITEM_STROKE);
        wb->pending = it ? *it : wb->pending;
        wb->drawing = it != NULL;
        wb->pending.npts = 0;
        add_point(wb, x, y);
    }
    return OK;
}

static jint action_point(JNIEnv *env, jlong h, jstring wbId, float x, float y) {
    Whiteboard *wb = drawer_wb(env, h, wbId);
    if (!wb) {
        return INVALID_STATE;
    }
    if (wb->drawing) {
        add_point(wb, x, y);
    }
    return OK;
}

JNIEXPORT jint JNICALL DRAWER(WBActionMove)(JNIEnv *env, jobject self, jlong h, jstring wbId, jfloat x, jfloat y, jfloat dx, jfloat dy) {
    return action_point(env, h, wbId, x, y);
}

JNIEXPORT jint JNICALL DRAWER(WBActionDrag)(JNIEnv *env, jobject self, jlong h, jstring wbId, jfloat x, jfloat y, jfloat dx, jfloat dy) {
    return action_point(env, h, wbId, x, y);
}

JNIEXPORT jint JNICALL DRAWER(WBActionEnd)(JNIEnv *env, jobject self, jlong h, jstring wbId, jfloat x, jfloat y) {
    Whiteboard *wb = drawer_wb(env, h, wbId);
    if (!wb) {
        return INVALID_STATE;
    }
    if (wb->drawing) {
        add_point(wb, x, y);
        wb->drawing = 0;
        wb->nitems = wb->ndone;
        if (wb->nitems < MAX_ITEMS) {
            wb->items[wb->nitems] = wb->pending;
            commit_item(env, wb);
        }
    }
    return OK;
}

JNIEXPORT jint JNICALL DRAWER(WBActionCancel)(JNIEnv *env, jobject self, jlong h, jstring wbId) {
    Whiteboard *wb = drawer_wb(env, h, wbId);
    if (!wb) {
        return INVALID_STATE;
    }
    wb->drawing = 0;
    return OK;
}

JNIEXPORT jint JNICALL DRAWER(WBActionScale)(JNIEnv *env, jobject self, jlong h, jstring wbId, jfloat factor, jfloat fx, jfloat fy) {
    Whiteboard *wb = drawer_wb(env, h, wbId);
    if (!wb) {
        return INVALID_STATE;
    }
    if (wb->scaleMove && factor > 0) {
        wb->scale *= factor;
        call_void(env, wb->cb, "onViewScaleChanged", "(F)V", (jdouble)wb->scale);
    }
    return OK;
}

#define DRAWER_ACCEPT(name, ...) \
    JNIEXPORT jint JNICALL DRAWER(name)(JNIEnv *env, jobject self, jlong h, jstring wbId, ##__VA_ARGS__) { \
        return drawer_wb(env, h, wbId) ? OK : INVALID_STATE; }
DRAWER_ACCEPT(WBActionClicked, jfloat x, jfloat y)
DRAWER_ACCEPT(WBActionRClicked, jfloat x, jfloat y)
DRAWER_ACCEPT(WBActionDClicked, jfloat x, jfloat y)
DRAWER_ACCEPT(WBActionScroll, jfloat x, jfloat y, jfloat dx, jfloat dy)

JNIEXPORT jint JNICALL DRAWER(WBGetToolboxType)(JNIEnv *env, jobject self, jlong h, jstring wbId) {
    Whiteboard *wb = drawer_wb(env, h, wbId);
    return wb ? wb->tool : 0;
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    check_exc(env);
    return f;
}

static const char *kColors[] = {"red", "green", "blue", "alpha"};

/* WBTextFormat: fontSize, fontStyle, red, green, blue, alpha */
static void write_format(JNIEnv *env, jobject fmt, int size, int style, const float *color) {
    jfieldID f;
    if (!fmt) {
        return;
    }
    if ((f = field(env, fmt, "fontSize", "I"))) (*env)->SetIntField(env, fmt, f, size);
    if ((f = field(env, fmt, "fontStyle", "I"))) (*env)->SetIntField(env, fmt, f, style);
    for (int i = 0; i < 4; i++) {
        if ((f = field(env, fmt, kColors[i], "F"))) (*env)->SetFloatField(env, fmt, f, color[i]);
    }
}

/* WBTextObject: x, y, text, format */
static void read_text(JNIEnv *env, jobject obj, WbItem *it) {
    jfieldID f;
    if ((f = field(env, obj, "x", "F"))) it->x = (*env)->GetFloatField(env, obj, f);
    if ((f = field(env, obj, "y", "F"))) it->y = (*env)->GetFloatField(env, obj, f);
    cstr(env, get_field_obj(env, obj, "text", "Ljava/lang/String;"), it->text, sizeof it->text);
    jobject fmt = get_field_obj(env, obj, "format", "Lvideo/pano/rtc/impl/whiteboard/WBTextFormat;");
    if (fmt) {
        if ((f = field(env, fmt, "fontSize", "I"))) it->fontSize = (*env)->GetIntField(env, fmt, f);
        if ((f = field(env, fmt, "fontStyle", "I"))) it->fontStyle = (*env)->GetIntField(env, fmt, f);
        for (int i = 0; i < 4; i++) {
            if ((f = field(env, fmt, kColors[i], "F"))) it->color[i] = (*env)->GetFloatField(env, fmt, f);
        }
    }
}

JNIEXPORT jint JNICALL DRAWER(WBGetTextFormat)(JNIEnv *env, jobject self, jlong h, jstring wbId, jobject fmt) {
    Whiteboard *wb = drawer_wb(env, h, wbId);
    if (!wb) {
        return INVALID_STATE;
    }
    write_format(env, fmt, wb->fontSize, wb->fontStyle, wb->fg);
    return fmt ? OK : INVALID_ARGS;
}

JNIEXPORT jint JNICALL DRAWER(WBDrawText)(JNIEnv *env, jobject self, jlong h, jstring wbId, jobject obj) {
    Whiteboard *wb = drawer_wb(env, h, wbId);
    WbItem *it = wb && obj ? new_item(wb, ITEM_TEXT) : NULL;
    if (!it) {
        return wb ? INVALID_ARGS : INVALID_STATE;
    }
    it->fontSize = wb->fontSize;
    it->fontStyle = wb->fontStyle;
    read_text(env, obj, it);
    if (!it->text[0]) {
        return OK; /* nothing typed */
    }
    commit_item(env, wb);
    return OK;
}

/* hit test: the text's box starts at (x, y), about 0.6 font sizes wide per character */
JNIEXPORT jint JNICALL DRAWER(WBDetectSelectText)(JNIEnv *env, jobject self, jlong h, jstring wbId, jfloat x, jfloat y, jobject obj) {
    Whiteboard *wb = drawer_wb(env, h, wbId);
    for (int i = wb ? wb->ndone - 1 : -1; i >= 0 && obj; i--) {
        WbItem *it = &wb->items[i];
        float fs = it->fontSize > 0 ? it->fontSize : 24, w = (float)strlen(it->text) * fs * 0.6f;
        if (it->kind == ITEM_TEXT && it->file == cur_file(wb)->number && it->page == cur_file(wb)->page
                && x >= it->x && x <= it->x + w && y >= it->y && y <= it->y + fs * 1.2f) {
            jfieldID f;
            if ((f = field(env, obj, "x", "F"))) (*env)->SetFloatField(env, obj, f, it->x);
            if ((f = field(env, obj, "y", "F"))) (*env)->SetFloatField(env, obj, f, it->y);
            if ((f = field(env, obj, "text", "Ljava/lang/String;"))) (*env)->SetObjectField(env, obj, f, jstr(env, it->text));
            write_format(env, get_field_obj(env, obj, "format", "Lvideo/pano/rtc/impl/whiteboard/WBTextFormat;"),
                         it->fontSize, it->fontStyle, it->color);
            wb->selected = i;
            return 0;
        }
    }
    return 1;
}

/* replaces the text last found by WBDetectSelectText; an empty text removes it */
JNIEXPORT jint JNICALL DRAWER(WBEditText)(JNIEnv *env, jobject self, jlong h, jstring wbId, jobject obj) {
    Whiteboard *wb = drawer_wb(env, h, wbId);
    if (!wb || wb->selected < 0 || wb->selected >= wb->ndone || !obj) {
        return wb ? INVALID_STATE : INVALID_ARGS;
    }
    WbItem *it = &wb->items[wb->selected];
    read_text(env, obj, it);
    if (!it->text[0]) {
        memmove(it, it + 1, (wb->nitems - wb->selected - 1) * sizeof(WbItem));
        wb->nitems--;
        wb->ndone--;
    }
    wb->selected = -1;
    content_updated(env, wb);
    return OK;
}

/* ---- course pages: answers from the views ---- */

JNIEXPORT void JNICALL Java_com_welvavia_rtc_impl_PanoCoursePageFactory_onUrlChange(JNIEnv *env, jclass c, jlong h, jstring id, jstring url) {
    Engine *e = engine_get(h);
    char fid[160];
    Whiteboard *wb = e && id ? wb_of_id(e, cstr(env, id, fid, sizeof fid)) : NULL;
    int i = wb ? file_index(wb, fid) : -1;
    if (i >= 0) {
        cstr(env, url, wb->files[i].url, sizeof wb->files[i].url);
    }
}

/* a saved web page or PDF page (WBSaveDocToImages) */
static void saved(JNIEnv *env, jlong h, jstring id, jstring path) {
    Engine *e = engine_get(h);
    char fid[160];
    Whiteboard *wb = e && id ? wb_of_id(e, cstr(env, id, fid, sizeof fid)) : NULL;
    if (wb) {
        call_void(env, wb->cb, "onSaveDoc", "(ILjava/lang/String;Ljava/lang/String;)V", OK, id, path);
    }
}

JNIEXPORT void JNICALL Java_com_welvavia_rtc_impl_PanoCoursePageFactory_onSnapshotComplete(JNIEnv *env, jclass c, jlong h, jstring id, jstring path) {
    saved(env, h, id, path);
}

JNIEXPORT void JNICALL Java_video_pano_rtc_api_PanoPdfView_onSnapshotComplete(JNIEnv *env, jclass c, jlong h, jstring id, jstring path) {
    saved(env, h, id, path);
}

/* the PDF's page count becomes the file's page count */
JNIEXPORT void JNICALL Java_video_pano_rtc_api_PanoPdfView_onLoadComplete(JNIEnv *env, jclass c, jlong h, jstring id, jfloatArray sizes) {
    Engine *e = engine_get(h);
    char fid[160];
    Whiteboard *wb = e && id ? wb_of_id(e, cstr(env, id, fid, sizeof fid)) : NULL;
    int i = wb ? file_index(wb, fid) : -1;
    if (i >= 0 && sizes && (*env)->GetArrayLength(env, sizes) >= 2) {
        WbFile *f = &wb->files[i];
        f->pages = (*env)->GetArrayLength(env, sizes) / 2;
        if (f->page >= f->pages) {
            f->page = f->pages - 1;
        }
        if (i == wb->cur) {
            pages_changed(env, wb);
        }
    }
}

static WbShape *shape_of(JNIEnv *env, jlong h, jstring id) {
    Engine *e = engine_get(h);
    char sid[160];
    Whiteboard *wb = e && id ? wb_of_id(e, cstr(env, id, sid, sizeof sid)) : NULL;
    for (int i = 0; wb && i < wb->nshapes; i++) {
        if (!strcmp(wb->shapes[i].id, sid)) {
            return &wb->shapes[i];
        }
    }
    return NULL;
}

static void player_status(JNIEnv *env, jlong h, jstring id, jboolean play, jfloat time, jboolean repeat) {
    WbShape *s = shape_of(env, h, id);
    if (s) {
        s->playing = play;
        s->time = time;
        s->repeat = repeat;
    }
}

static void player_error(JNIEnv *env, jlong h, jstring id) {
    WbShape *s = shape_of(env, h, id);
    if (s) {
        s->error = 1;
        s->playing = 0;
    }
}

JNIEXPORT void JNICALL Java_video_pano_rtc_api_PanoExoPlayerView_onSyncPlayerStatus(JNIEnv *env, jclass c, jlong h, jstring id, jboolean play, jfloat time, jboolean repeat) {
    player_status(env, h, id, play, time, repeat);
}

JNIEXPORT void JNICALL Java_video_pano_rtc_api_PanoMediaPlayerView_onSyncPlayerStatus(JNIEnv *env, jclass c, jlong h, jstring id, jboolean play, jfloat time, jboolean repeat) {
    player_status(env, h, id, play, time, repeat);
}

JNIEXPORT void JNICALL Java_video_pano_rtc_api_PanoExoPlayerView_onPlayerError(JNIEnv *env, jclass c, jlong h, jstring id, jstring url, jstring message) {
    player_error(env, h, id);
}

JNIEXPORT void JNICALL Java_video_pano_rtc_api_PanoMediaPlayerView_onPlayerError(JNIEnv *env, jclass c, jlong h, jstring id, jstring url, jstring message) {
    player_error(env, h, id);
}

/* ---- annotations (per annotation id) ---- */

static Annotation *anno_find(JNIEnv *env, jlong h, jstring annoId) {
    Engine *e = engine_get(h);
    char id[128];
    if (!e || !annoId || !cstr(env, annoId, id, sizeof id)[0]) {
        return NULL;
    }
    for (int i = 0; i < e->nannos; i++) {
        if (!strcmp(e->annos[i].id, id)) {
            return &e->annos[i];
        }
    }
    if (e->nannos == MAX_ANNO) {
        return NULL;
    }
    Annotation *a = &e->annos[e->nannos++];
    memset(a, 0, sizeof *a);
    strcpy(a->id, id);
    return a;
}

#define ANNO_FN(name, body, ...) \
    JNIEXPORT jint JNICALL ANNO(name)(JNIEnv *env, jclass c, jlong h, jstring annoId, ##__VA_ARGS__) { \
        Annotation *a = anno_find(env, h, annoId); \
        if (!a) return INVALID_STATE; \
        body; \
        return OK; }
ANNO_FN(AnnoOpen, , jobject surface)
ANNO_FN(AnnoClose, )
ANNO_FN(AnnoStop, )
ANNO_FN(AnnoSetVisible, , jboolean visible)
ANNO_FN(AnnoSetToolType, a->tool = tool, jint tool)
ANNO_FN(AnnoSetLineWidth, , jint width)
ANNO_FN(AnnoSetColor, , jfloat r, jfloat g, jfloat b, jfloat al)
ANNO_FN(AnnoSetFillType, , jint type)
ANNO_FN(AnnoSetFillColor, , jfloat r, jfloat g, jfloat b, jfloat al)
ANNO_FN(AnnoSetFontStyle, , jint style)
ANNO_FN(AnnoSetFontSize, , jint size)
ANNO_FN(AnnoClearContents, )
ANNO_FN(AnnoClearUserContents, , jlong userId)
ANNO_FN(AnnoUndo, )
ANNO_FN(AnnoRedo, )
ANNO_FN(AnnoSetAspectSize, , jint w, jint ht)
ANNO_FN(AnnoSetScalingMode, , jint mode)
ANNO_FN(AnnoEnableLocalRender, , jboolean enabled)
ANNO_FN(AnnoUpdateViewSize, (a->viewW = w, a->viewH = ht), jint w, jint ht)
ANNO_FN(AnnoSetCallback, set_ref(env, &a->cb, callback), jobject callback)
ANNO_FN(AnnoSetRoleType, (a->role = role, call_void(env, a->cb, "onAnnoRoleChanged", "(I)V", role)), jint role)

JNIEXPORT jint JNICALL ANNO(AnnoGetToolType)(JNIEnv *env, jclass c, jlong h, jstring annoId) {
    Annotation *a = anno_find(env, h, annoId);
    return a ? a->tool : 0;
}

/* nothing is drawn on an annotation here, so its snapshot is the transparent layer: a white BMP */
JNIEXPORT jint JNICALL ANNO(AnnoSnapshot)(JNIEnv *env, jclass c, jlong h, jstring annoId, jstring filePath) {
    Annotation *a = anno_find(env, h, annoId);
    char path[512];
    if (!a) {
        return INVALID_STATE;
    }
    if (!cstr(env, filePath, path, sizeof path)[0]) {
        return INVALID_ARGS;
    }
    int w = a->viewW > 0 ? a->viewW : 1280, ht = a->viewH > 0 ? a->viewH : 720;
    unsigned char *rgb = malloc((size_t)w * ht * 3);
    if (!rgb) {
        return FAILED;
    }
    memset(rgb, 255, (size_t)w * ht * 3);
    int r = write_bmp(path, w, ht, rgb);
    free(rgb);
    call_void(env, a->cb, "onSnapshotComplete", "(ILjava/lang/String;)V", r == 0 ? OK : FAILED, filePath);
    return r == 0 ? OK : FAILED;
}
