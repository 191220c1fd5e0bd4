/*
 * Routes string-keyed requests (whiteboard, shape, cursor label or file ids) to the
 * PanoCoursePageView attached to the whiteboard that the engine finds for the id's prefix. Each
 * forwarding method quietly does nothing when no whiteboard or view is found, so callers get no
 * error. The native handle given at construction is passed on to open, openMedia and openPdf, and
 * the two static natives report URL changes and finished snapshots back to native code under an
 * explicit handle.
 */
package com.welvavia.rtc.impl;

import com.welvavia.rtc.api.PanoCoursePageView;
import com.welvavia.rtc.api.RtcEngine;
import com.welvavia.rtc.api.RtcWbView;
import com.welvavia.rtc.api.RtcWhiteboard;

public class PanoCoursePageFactory {
    private long mNativeHandle = 0;
    private RtcEngine mEngine;

    public PanoCoursePageFactory(long nativeHandle, RtcEngine engine) {
        mNativeHandle = nativeHandle;
        mEngine = engine;
    }

    // Ids may carry a "-suffix"; the whiteboard id is the part before the last '-'
    private RtcWbView getRtcWbViewById(String wbId) {
        // Only the final dash segment is stripped: "wb1-shape-3" resolves to "wb1-shape", "wb1-7"
        // to "wb1", and an id with no dash is used whole; a null id throws NullPointerException
        // here.
        int pos = wbId.lastIndexOf("-");
        String realWbId = pos == -1 ? wbId : wbId.substring(0, pos);
        RtcWhiteboard rtcWhiteboard = mEngine.getWhiteboardById(realWbId);
        // Null either when the engine has no whiteboard for that id or when it has no attached
        // RtcWbView.
        return rtcWhiteboard != null ? rtcWhiteboard.getAttachedRtcWbView() : null;
    }

    /**
     * Same id resolution as above, but yields the attached course page view; every public method
     * except getOpaque resolves through this one.
     */
    private PanoCoursePageView getPanoCoursePageViewById(String wbId) {
        int pos = wbId.lastIndexOf("-");
        String realWbId = pos == -1 ? wbId : wbId.substring(0, pos);
        RtcWhiteboard rtcWhiteboard = mEngine.getWhiteboardById(realWbId);
        return rtcWhiteboard != null ? rtcWhiteboard.getAttachedCoursePageView() : null;
    }

    public void setOpaque(String wbId, boolean opaque) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.setOpaque(opaque);
        }
    }

    /**
     * Reads the RtcWbView rather than the course page view: false when none is found, otherwise
     * the inverse of isTransparent.
     */
    public boolean getOpaque(String wbId) {
        RtcWbView view = getRtcWbViewById(wbId);
        if (view == null) {
            return false;
        }
        return !view.isTransparent();
    }

    /**
     * The full wbId, suffix included, is handed to the view together with the native handle.
     */
    public void open(String wbId, String url) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.open(wbId, mNativeHandle, url);
        }
    }

    public void show(String wbId) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.show(wbId);
        }
    }

    public void hide(String wbId) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.hide(wbId);
        }
    }

    public void close(String wbId) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.close(wbId);
        }
    }

    public void resize(String wbId, int w, int h) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.resize(wbId, w, h);
        }
    }

    public void evaluateJavaScript(String wbId, String script) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.evaluateJavaScript(wbId, script);
        }
    }

    public void scaleAtPoint(String wbId, float scale, float cx, float cy) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.scaleAtPoint(wbId, scale, cx, cy);
        }
    }

    public void move(String wbId, float dx, float dy) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.move(wbId, dx, dy);
        }
    }

    /**
     * viewArea and content size are forwarded unchanged to the view's snapShot.
     */
    public void snapshot(String wbId, String path, boolean viewArea, int contentW, int contentH) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.snapShot(wbId, path, viewArea, contentW, contentH);
        }
    }

    public void refresh(String wbId) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.refresh(wbId);
        }
    }

    public void setContentSize(String wbId, int width, int height) {
        PanoCoursePageView view = getPanoCoursePageViewById(wbId);
        if (view != null) {
            view.setContentSize(wbId, width, height);
        }
    }

    /**
     * The shape id must carry its whiteboard id before the last dash, e.g. "wb1-7" reaches
     * whiteboard "wb1".
     */
    public void openMedia(String shapeId, String url) {
        PanoCoursePageView view = getPanoCoursePageViewById(shapeId);
        if (view != null) {
            view.openMedia(shapeId, mNativeHandle, url);
        }
    }

    public void closeMedia(String shapeId) {
        PanoCoursePageView view = getPanoCoursePageViewById(shapeId);
        if (view != null) {
            view.closeMedia(shapeId);
        }
    }

    public void stopMedia(String shapeId) {
        PanoCoursePageView view = getPanoCoursePageViewById(shapeId);
        if (view != null) {
            view.stopMedia(shapeId);
        }
    }

    /**
     * Forwarded as updateMediaRgn with the four edges unchanged.
     */
    public void updateRgn(String shapeId, float left, float top, float right, float bottom) {
        PanoCoursePageView view = getPanoCoursePageViewById(shapeId);
        if (view != null) {
            view.updateMediaRgn(shapeId, left, top, right, bottom);
        }
    }

    public void updatePlayerStatus(String shapeId, boolean playing, float time, boolean loop) {
        PanoCoursePageView view = getPanoCoursePageViewById(shapeId);
        if (view != null) {
            view.updateMediaStatus(shapeId, playing, time, loop);
        }
    }

    /**
     * Cursor label ids follow the same prefix rule to find the whiteboard.
     */
    public void addCursor(String labelId, String name) {
        PanoCoursePageView view = getPanoCoursePageViewById(labelId);
        if (view != null) {
            view.addCursor(labelId, name);
        }
    }

    public void removeCursor(String labelId) {
        PanoCoursePageView view = getPanoCoursePageViewById(labelId);
        if (view != null) {
            view.removeCursor(labelId);
        }
    }

    public void updateCursor(String labelId, float x, float y, int color, int type) {
        PanoCoursePageView view = getPanoCoursePageViewById(labelId);
        if (view != null) {
            view.updateCursor(labelId, x, y, color, type);
        }
    }

    /**
     * File ids also resolve through their part before the last dash; the native handle goes along
     * for the view to use.
     */
    public void openPdf(String fileId, String url) {
        PanoCoursePageView view = getPanoCoursePageViewById(fileId);
        if (view != null) {
            view.openPdf(fileId, mNativeHandle, url);
        }
    }

    public void showPdf(String fileId) {
        PanoCoursePageView view = getPanoCoursePageViewById(fileId);
        if (view != null) {
            view.showPdf(fileId);
        }
    }

    public void hidePdf(String fileId) {
        PanoCoursePageView view = getPanoCoursePageViewById(fileId);
        if (view != null) {
            view.hidePdf(fileId);
        }
    }

    public void closePdf(String fileId) {
        PanoCoursePageView view = getPanoCoursePageViewById(fileId);
        if (view != null) {
            view.closePdf(fileId);
        }
    }

    public void scrollPdfTo(String fileId, int page, float pos) {
        PanoCoursePageView view = getPanoCoursePageViewById(fileId);
        if (view != null) {
            view.scrollPdfTo(fileId, page, pos);
        }
    }

    public void snapshotPdf(String fileId, String path) {
        PanoCoursePageView view = getPanoCoursePageViewById(fileId);
        if (view != null) {
            view.snapshotPdf(fileId, path);
        }
    }

    /**
     * Static, so callers must supply the native handle themselves, such as the one this factory
     * passes to open.
     */
    public static native void onUrlChange(long nativeHandle, String wbId, String url);
    public static native void onSnapshotComplete(long nativeHandle, String wbId, String path);
}
