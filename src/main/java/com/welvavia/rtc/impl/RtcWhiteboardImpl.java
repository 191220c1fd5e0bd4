/*
 * Binds one whiteboard id to a native engine handle and exposes it through the RtcWhiteboard API,
 * forwarding most calls to WBNative and turning each int result into a QResult. open attaches an
 * RtcWbView, directly or through a PanoCoursePageView, and registers view callbacks that pass
 * surface events to the native side. Those callbacks and the drawer's action hooks briefly make
 * this board the native current whiteboard and then switch back, because the native calls they
 * make carry only the handle and no board id. The class also receives native events as an
 * RtcWbCallbackImpl and relays them to the user's Callback, mapping raw ints to enums. The usual
 * order is open, then close, leave or stop, and finally destroy, which zeroes the handle.
 */
package com.welvavia.rtc.impl;

import android.view.ViewParent;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.PanoCoursePageView;
import com.welvavia.rtc.api.RtcWbView;
import com.welvavia.rtc.api.RtcWhiteboard;
import com.welvavia.rtc.api.WBDocContents;
import com.welvavia.rtc.api.WBDocConvertConfig;
import com.welvavia.rtc.api.WBDocExtContents;
import com.welvavia.rtc.api.WBDocExtHtml;
import com.welvavia.rtc.api.WBDocInfo;
import com.welvavia.rtc.api.WBStamp;
import com.welvavia.rtc.api.WBVisionConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import video.pano.rtc.impl.GestureHandler;
import video.pano.rtc.impl.GlobalRef;
import video.pano.rtc.impl.whiteboard.RtcWbCallbackImpl;
import video.pano.rtc.impl.whiteboard.RtcWbDrawer;
import video.pano.rtc.impl.whiteboard.WBDocContentsImpl;
import video.pano.rtc.impl.whiteboard.WBDocConvertConfigImpl;
import video.pano.rtc.impl.whiteboard.WBDocExtContentsImpl;
import video.pano.rtc.impl.whiteboard.WBDocExtHtmlImpl;
import video.pano.rtc.impl.whiteboard.WBDocInfoImpl;
import video.pano.rtc.impl.whiteboard.WBNative;

/**
 * Implements both the public whiteboard API and the native callback interface, so the same object
 * that sends commands also receives the engine's events for them.
 */
public class RtcWhiteboardImpl implements RtcWhiteboard, RtcWbCallbackImpl {

    /**
     * Package-private, so instances come from elsewhere in this package. The drawer is built here
     * with this board's handle and id, and the drawer flag starts true so that the first open
     * starts the drawer.
     */
    RtcWhiteboardImpl(long nativeHandle, String wbId) {
        this.mNativeHandle = nativeHandle;
        this.mWhiteboardId = wbId;
        // The drawer reports gesture handlers and action boundaries through this callback. The
        // handlers are wired into whichever RtcWbView is attached at the moment each event
        // arrives.
        this.mWbDrawer = new RtcWbDrawer(this.mNativeHandle, this.mWhiteboardId, new RtcWbDrawer.Callback() {
            @Override
            public void onGestureHandlerAdd(GestureHandler gesHandler) {
                // A handler that arrives before open, or after close has cleared mWbView, is not
                // installed. Each MotionEvent is handed to the gesture handler, and the value
                // handleEvent returns becomes the touch listener's result.
                if (RtcWhiteboardImpl.this.mWbView != null) {
                    RtcWhiteboardImpl.this.mWbView.setRtcTouchListener((v, event) -> gesHandler.handleEvent(event));
                }
            }

            @Override
            public void onGestureHandlerRemove() {
                // With no view attached there is no listener to clear, so this does nothing.
                if (RtcWhiteboardImpl.this.mWbView != null) {
                    RtcWhiteboardImpl.this.mWbView.setRtcTouchListener(null);
                }
            }

            // Temporarily make this whiteboard current; the previous one is restored in onActionEnd.
            @Override
            public void onActionBegin() {
                // The board that was current before this action is kept in a single field.
                // onActionEnd switches back to it, so a begin must be matched by its end before
                // another begin overwrites the saved id.
                RtcWhiteboardImpl.this.mOldWhiteboardId = WBNative.WBGetCurrentWhiteboardId(RtcWhiteboardImpl.this.getNativeHandle());
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), RtcWhiteboardImpl.this.mWhiteboardId);
            }

            @Override
            public void onActionEnd() {
                // Switches back to the id saved by onActionBegin. If no begin came first, that id
                // is null when it is passed here.
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), RtcWhiteboardImpl.this.mOldWhiteboardId);
            }
        });
        mEnableDrawer = true;
    }

    @Override
    public Constants.QResult setCallback(RtcWhiteboard.Callback callback) {
        // The native layer is given this object, not the user's callback, so native events come
        // back through the relay methods below and reach the stored callback from there. This
        // returns OK whatever is passed, including null.
        this.mWbCallback = callback;
        WBNative.WBSetCallback(this.mNativeHandle, this);
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult setRoleType(Constants.WBRoleType role) {
        // The enum's numeric value is what crosses to native, and the native int is mapped back to
        // a QResult.
        int ret = WBNative.WBSetRoleType(this.mNativeHandle, role.getValue());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult open(RtcWbView view) {
        // The native side is told about the view before any callbacks are registered. The surface
        // itself is delivered only once the view reports that it is ready.
        WBNative.WBOpen(this.mNativeHandle, view);
        // Each callback saves the current native board id, switches to this board, does the
        // surface work and switches back. The surface calls take no board id, so the switch is
        // what makes them act on this board and not on whichever board was current.
        this.mViewCallback = new RtcWbView.Callback() {
            // The surface is taken from the view's holder when this callback runs, not when open
            // was called.
            @Override
            public void onViewReady(int w, int h) {
                String wbId = WBNative.WBGetCurrentWhiteboardId(RtcWhiteboardImpl.this.getNativeHandle());
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), RtcWhiteboardImpl.this.mWhiteboardId);
                WBNative.WBSurfaceReady(RtcWhiteboardImpl.this.getNativeHandle(), view.getHolder().getSurface());
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), wbId);
            }

            // The new size goes to this board only. The board that was current before is restored
            // afterwards.
            @Override
            public void onViewSizeChanged(int w, int h) {
                String wbId = WBNative.WBGetCurrentWhiteboardId(RtcWhiteboardImpl.this.getNativeHandle());
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), RtcWhiteboardImpl.this.mWhiteboardId);
                WBNative.WBUpdateViewSize(RtcWhiteboardImpl.this.getNativeHandle(), w, h);
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), wbId);
            }

            // Tells native the surface is gone while this board is current, then restores the
            // previous board.
            @Override
            public void onViewDestroyed() {
                String wbId = WBNative.WBGetCurrentWhiteboardId(RtcWhiteboardImpl.this.getNativeHandle());
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), RtcWhiteboardImpl.this.mWhiteboardId);
                WBNative.WBSurfaceDestroyed(RtcWhiteboardImpl.this.getNativeHandle());
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), wbId);
            }
        };
        // The callback is stored in a field so that close can remove the same instance later.
        view.addCallback(this.mViewCallback);
        this.mWbView = view;

        // When the view sits inside a course page view, that page gets the stored background color
        // and is remembered, so getAttachedCoursePageView can return it.
        final ViewParent parent = this.mWbView.getParent();
        if (parent instanceof PanoCoursePageView) {
            ((PanoCoursePageView)parent).setBackgroundColor(this.mBgColor);
            this.mCoursePageView = (PanoCoursePageView)parent;
        }

        // When UI response has been turned off through enableUIResponse, the drawer is not started
        // and no touch listener is installed.
        if (this.mEnableDrawer) {
            this.mWbDrawer.start(GlobalRef.applicationContext, view);
        }

        // If the view is already ready, its ready callback may not fire again, so the surface is
        // pushed now. This direct call is not wrapped in WBSwitch the way the callbacks are.
        if (view.isViewReady()) {
            int ret = WBNative.WBSurfaceReady(this.mNativeHandle, view.getHolder().getSurface());
            return Constants.QResult.valueOf(ret);
        } else {
            // The view is not ready yet, so the surface arrives later through onViewReady, and
            // this returns OK without a native result.
            return Constants.QResult.OK;
        }
    }

    /**
     * Same flow as the RtcWbView overload, but the course page view is passed to WBOpen and the
     * drawing view is taken from it. The page's background is set directly, without a parent
     * lookup.
     */
    @Override
    public Constants.QResult open(PanoCoursePageView view) {
        // Stored before anything else, so getAttachedCoursePageView returns this page even if a
        // later step fails.
        this.mCoursePageView = view;
        WBNative.WBOpen(this.mNativeHandle, view);
        // The RtcWbView that the page holds. The callbacks below capture this local reference.
        RtcWbView wbView = view.getAttachRtcWbView();
        this.mWbView = wbView;
        // Same switch, act, restore pattern as in the other open. The surface comes from the
        // page's attached view.
        this.mViewCallback = new RtcWbView.Callback() {
            @Override
            public void onViewReady(int w, int h) {
                String wbId = WBNative.WBGetCurrentWhiteboardId(RtcWhiteboardImpl.this.getNativeHandle());
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), RtcWhiteboardImpl.this.mWhiteboardId);
                WBNative.WBSurfaceReady(RtcWhiteboardImpl.this.getNativeHandle(), wbView.getHolder().getSurface());
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), wbId);
            }

            @Override
            public void onViewSizeChanged(int w, int h) {
                String wbId = WBNative.WBGetCurrentWhiteboardId(RtcWhiteboardImpl.this.getNativeHandle());
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), RtcWhiteboardImpl.this.mWhiteboardId);
                WBNative.WBUpdateViewSize(RtcWhiteboardImpl.this.getNativeHandle(), w, h);
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), wbId);
            }

            @Override
            public void onViewDestroyed() {
                String wbId = WBNative.WBGetCurrentWhiteboardId(RtcWhiteboardImpl.this.getNativeHandle());
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), RtcWhiteboardImpl.this.mWhiteboardId);
                WBNative.WBSurfaceDestroyed(RtcWhiteboardImpl.this.getNativeHandle());
                WBNative.WBSwitch(RtcWhiteboardImpl.this.getNativeHandle(), wbId);
            }
        };
        // Registered on the inner view, not the page, so close finds and removes it through
        // mWbView.
        wbView.addCallback(this.mViewCallback);
        // Applies the color stored by setBackgroundColor, which is opaque white by default.
        view.setBackgroundColor(this.mBgColor);

        if (this.mEnableDrawer) {
            this.mWbDrawer.start(GlobalRef.applicationContext, wbView);
        }

        // The surface is pushed straight away if the inner view is already ready, and otherwise OK
        // is returned and the callback delivers it later.
        if (wbView.isViewReady()) {
            int ret = WBNative.WBSurfaceReady(this.mNativeHandle, wbView.getHolder().getSurface());
            return Constants.QResult.valueOf(ret);
        } else {
            return Constants.QResult.OK;
        }
    }

    /**
     * Stops input first, then detaches the view, and only then tears down the native surface and
     * closes. Repeated calls are harmless on the Java side because mWbView is null after the
     * first, but the native calls run again while the handle is nonzero.
     */
    @Override
    public Constants.QResult close() {
        // The drawer was started only while this flag was set, so it is stopped under the same
        // condition.
        if (this.mEnableDrawer) {
            this.mWbDrawer.stop();
        }
        // When the view's parent is a course page view, that page is closed too. mCoursePageView
        // itself is left as it is.
        if (this.mWbView != null) {
            final ViewParent parent = this.mWbView.getParent();
            if (parent != null) {
                if (parent instanceof PanoCoursePageView) {
                    ((PanoCoursePageView)parent).close();
                }
            }
            // The callback is removed before the fields are cleared, so later surface events from
            // this view no longer reach native.
            this.mWbView.removeCallback(this.mViewCallback);
            this.mViewCallback = null;
            this.mWbView = null;
        }
        // The handle is zero only after destroy, and then the native close is skipped and OK is
        // returned.
        if (this.mNativeHandle != 0) {
            // The value returned reflects WBClose only.
            WBNative.WBSurfaceDestroyed(this.mNativeHandle);
            int ret = WBNative.WBClose(this.mNativeHandle);
            return Constants.QResult.valueOf(ret);
        } else {
            return Constants.QResult.OK;
        }
    }

    @Override
    public Constants.QResult leave() {
        close();
        if (this.mNativeHandle != 0) {
            int ret = WBNative.WBLeave(this.mNativeHandle);
            return Constants.QResult.valueOf(ret);
        } else {
            return Constants.QResult.OK;
        }
    }

    @Override
    public Constants.QResult stop() {
        close();
        if (this.mNativeHandle != 0) {
            int ret = WBNative.WBStop(this.mNativeHandle);
            return Constants.QResult.valueOf(ret);
        } else {
            return Constants.QResult.OK;
        }
    }

    /**
     * Package-private accessor used by the anonymous callbacks, so they read the live field value
     * at call time.
     */
    long getNativeHandle() {
        return mNativeHandle;
    }

    /**
     * Tears down the view, drops cached file info and zeroes the handle. Only close, leave and
     * stop check for a zero handle; the other methods pass it on unchanged.
     */
    void destroy() {
        this.close();
        this.mDocInfoMap.clear();
        this.mNativeHandle = 0;
    }

    @Override
    public String getCurrentWhiteboardId() {
        return WBNative.WBGetCurrentWhiteboardId(this.mNativeHandle);
    }

    @Override
    public Constants.QResult setCurrentScaleFactor(float scale) {
        int ret = WBNative.WBSetCurrentScaleFactor(this.mNativeHandle, scale);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public int getCurrentPageNumber() {
        return WBNative.WBGetCurrentPageNumber(this.mNativeHandle);
    }

    @Override
    public int getTotalNumberOfPages() {
        return WBNative.WBGetTotalNumberOfPages(this.mNativeHandle);
    }

    @Override
    public float getCurrentScaleFactor() {
        return WBNative.WBGetCurrentScaleFactor(this.mNativeHandle);
    }

    @Override
    public Constants.QResult setBackgroundImage(String imageUrl) {
        // The page number is read from native at call time, so the image goes onto whichever page
        // is current at that moment.
        int ret = WBNative.WBSetBackgroundImage(this.mNativeHandle, imageUrl, this.getCurrentPageNumber());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setBackgroundImage(String imageUrl, int pageNo) {
        int ret = WBNative.WBSetBackgroundImage(this.mNativeHandle, imageUrl, pageNo);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setToolType(Constants.WBToolType type) {
        // Choosing the None tool turns pass-through on for the attached view, and any other tool
        // turns it off. This happens before the native call and whatever that call returns.
        if (this.mWbView != null) {
            this.mWbView.setPassThrough(type == Constants.WBToolType.None);
        }
        int ret = WBNative.WBSetToolType(this.mNativeHandle, type.getValue());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.WBToolType getToolType() {
        int type = WBNative.WBGetToolType(this.mNativeHandle);
        return Constants.WBToolType.valueOf(type);
    }

    @Override
    public RtcWbView getAttachedRtcWbView() {
        return mWbView;
    }

    @Override
    public PanoCoursePageView getAttachedCoursePageView() {
        return mCoursePageView;
    }

    @Override
    public Constants.QResult setLineWidth(int size) {
        int ret = WBNative.WBSetLineWidth(this.mNativeHandle, size);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setFillType(Constants.WBFillType type) {
        int ret = WBNative.WBSetFillType(this.mNativeHandle, type.getValue());
        return Constants.QResult.valueOf(ret);
    }

    /**
     * Unpacks an ARGB int into four floats from 0 to 1. For 0x80FF0000 this gives r = 1.0, g = 0,
     * b = 0 and a = 128/255 ≈ 0.502. The unsigned shift matters for alpha, because a signed shift
     * of 0x80FF0000 by 24 would give -128.
     */
    @Override
    public Constants.QResult setFillColor(int color) {
        float r, g, b, a;
        r = (float)((color & 0x00ff0000) >> 16) / 255;
        g = (float)((color & 0x0000ff00) >> 8) / 255;
        b = (float)(color & 0x000000ff) / 255;
        a = (float)(color >>> 24) / 255;
        return setFillColor(r, g, b, a);
    }

    @Override
    public Constants.QResult setFillColor(float r, float g, float b, float a) {
        int ret = WBNative.WBSetFillColor(this.mNativeHandle, r, g, b, a);
        return Constants.QResult.valueOf(ret);
    }

    /**
     * The same ARGB unpacking as setFillColor(int). For example, 0xFF00FF00 becomes r = 0, g =
     * 1.0, b = 0, a = 1.0.
     */
    @Override
    public Constants.QResult setForegroundColor(int color) {
        float r, g, b, a;
        r = (float)((color & 0x00ff0000) >> 16) / 255;
        g = (float)((color & 0x0000ff00) >> 8) / 255;
        b = (float)(color & 0x000000ff) / 255;
        a = (float)(color >>> 24) / 255;
        return setForegroundColor(r, g, b, a);
    }

    @Override
    public Constants.QResult setForegroundColor(float r, float g, float b, float a) {
        int ret = WBNative.WBSetForegroundColor(this.mNativeHandle, r, g, b, a);
        return Constants.QResult.valueOf(ret);
    }

    /**
     * Unpacks ARGB the same way and then delegates, so the float overload both updates mBgColor
     * and calls native.
     */
    @Override
    public Constants.QResult setBackgroundColor(int color) {
        float r, g, b, a;
        r = (float)((color & 0x00ff0000) >> 16) / 255;
        g = (float)((color & 0x0000ff00) >> 8) / 255;
        b = (float)(color & 0x000000ff) / 255;
        a = (float)(color >>> 24) / 255;
        return setBackgroundColor(r, g, b, a);
    }

    @Override
    public Constants.QResult setBackgroundColor(float r, float g, float b, float a) {
        // Each channel is scaled by 255, truncated and masked to one byte, so r = 0.5 becomes 127
        // because 127.5 is truncated. The mask keeps each channel inside its own eight bits when
        // they are packed.
        final int alpha = (int)(a * 255) & 0xFF;
        final int red = (int)(r * 255) & 0xFF;
        final int green = (int)(g * 255) & 0xFF;
        final int blue = (int)(b * 255) & 0xFF;
        // Packed as ARGB and kept so that a later open can apply it to a course page view, even
        // when no view is attached yet.
        this.mBgColor = (alpha << 24) | (red << 16) | (green << 8) | blue;
        // The page is found through the view's parent, not through mCoursePageView.
        if (this.mWbView != null) {
            final ViewParent parent = this.mWbView.getParent();
            if (parent instanceof PanoCoursePageView) {
                ((PanoCoursePageView)parent).setBackgroundColor(this.mBgColor);
            }
        }
        // Native receives the original floats, not the truncated bytes used for the page color.
        int ret = WBNative.WBSetBackgroundColor(this.mNativeHandle, r, g, b, a);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setBackgroundImageScalingMode(Constants.WBImageScalingMode mode) {
        int ret = WBNative.WBSetBackgroundImageScalingMode(this.mNativeHandle, mode.getValue());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setFontStyle(Constants.WBFontStyle style) {
        int ret = WBNative.WBSetFontStyle(this.mNativeHandle, style.getValue());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setFontSize(int size) {
        int ret = WBNative.WBSetFontSize(this.mNativeHandle, size);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult addStamp(WBStamp stamp) {
        // Three fields of the stamp are passed as they are. The stamp must be non-null, since its
        // fields are read directly.
        int ret = WBNative.WBAddStamp(this.mNativeHandle, stamp.stampId, stamp.path, stamp.resizable);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setStamp(String stampId) {
        int ret = WBNative.WBSetStamp(this.mNativeHandle, stampId);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult undo() {
        int ret = WBNative.WBUndo(this.mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult redo() {
        int ret = WBNative.WBRedo(this.mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult addPage(boolean autoSwitch) {
        int ret = WBNative.WBAddPage(this.mNativeHandle, autoSwitch);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult insertPage(int pageNo, boolean autoSwitch) {
        int ret = WBNative.WBInsertPage(this.mNativeHandle, pageNo, autoSwitch);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult removePage(int pageNo) {
        // This overload passes false for the switchNext argument of the two-argument version.
        int ret = WBNative.WBRemovePage(this.mNativeHandle, pageNo, false);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult removePage(int pageNo, boolean switchNext) {
        int ret = WBNative.WBRemovePage(this.mNativeHandle, pageNo, switchNext);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult gotoPage(int pageNo) {
        int ret = WBNative.WBGotoPage(this.mNativeHandle, pageNo);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult prevPage() {
        int ret = WBNative.WBPrevPage(this.mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult nextPage() {
        int ret = WBNative.WBNextPage(this.mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult prevStep() {
        int ret = WBNative.WBPrevStep(this.mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult nextStep() {
        int ret = WBNative.WBNextStep(this.mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult addImageFile(String imageUrl) {
        int ret = WBNative.WBAddImage(this.mNativeHandle, imageUrl);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult addAudioFile(String mediaUrl) {
        int ret = WBNative.WBAddAudio(this.mNativeHandle, mediaUrl);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult addVideoFile(String mediaUrl) {
        int ret = WBNative.WBAddVideo(this.mNativeHandle, mediaUrl);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public String addBackgroundImages(List<String> urls) {
        // The native return string is passed straight to the caller. The asynchronous outcome
        // arrives separately through onAddBackgroundImages.
        return WBNative.WBAddBackgroundImages(mNativeHandle, urls);
    }

    @Override
    public String addH5File(String url, String downloadUrl) {
        // Returns the native string as it is. Completion is reported later through onAddH5File.
        return WBNative.WBAddH5File(mNativeHandle, url, downloadUrl);
    }

    /**
     * Copies the API object into the native-facing type and turns lists into arrays. Null url or
     * thumbnail lists become empty arrays, so native gets an array in either case.
     */
    @Override
    public String addDoc(WBDocContents contents) {
        WBDocContentsImpl jcontent = new WBDocContentsImpl();
        jcontent.name = contents.name;
        if (contents.urls != null) {
            jcontent.urls = contents.urls.toArray(new String[contents.urls.size()]);
        } else {
            jcontent.urls = new String[0];
        }
        if (contents.thumbUrls != null) {
            jcontent.thumbUrls = contents.thumbUrls.toArray(new String[contents.thumbUrls.size()]);
        } else {
            jcontent.thumbUrls = new String[0];
        }
        jcontent.docId = contents.docId;
        return WBNative.WBAddDoc(mNativeHandle, jcontent);
    }

    @Override
    public String addDoc(WBDocExtHtml contents) {
        // Only name, url and thumbnails are copied. A null thumbnail list becomes an empty array,
        // as in the other addDoc.
        WBDocExtHtmlImpl jcontent = new WBDocExtHtmlImpl();
        jcontent.name = contents.name;
        jcontent.url = contents.url;
        if (contents.thumbUrls != null) {
            jcontent.thumbUrls = contents.thumbUrls.toArray(new String[contents.thumbUrls.size()]);
        } else {
            jcontent.thumbUrls = new String[0];
        }
        return WBNative.WBAddDocWithExtHtml(mNativeHandle, jcontent);
    }

    @Override
    public String addDoc(WBDocExtContents contents) {
        // Copies page count and size as they are. No lists are involved, so nothing needs a null
        // default.
        WBDocExtContentsImpl jcontent = new WBDocExtContentsImpl();
        jcontent.name = contents.name;
        jcontent.totalPages = contents.totalPages;
        jcontent.width = contents.width;
        jcontent.height = contents.height;
        return WBNative.WBAddDocWithExtContents(mNativeHandle, jcontent);
    }

    @Override
    public String createDoc(List<String> imageUrls) {
        return WBNative.WBCreateDocWithImages(this.mNativeHandle, imageUrls);
    }

    @Override
    public String createDoc(String filePath) {
        return WBNative.WBCreateDocWithFilePath(this.mNativeHandle, filePath);
    }

    @Override
    public String createDoc(String filePath, WBDocConvertConfig config) {
        // The conversion type enum is reduced to its numeric value. The other settings are copied
        // unchanged into the native config object.
        WBDocConvertConfigImpl jConfig = new WBDocConvertConfigImpl();
        jConfig.setType(config.type.getValue());
        jConfig.setNeedThumb(config.needThumb);
        jConfig.setLifeType(config.lifeType);
        jConfig.setMeta(config.meta);
        return WBNative.WBCreateDocWithConfig(this.mNativeHandle, filePath, jConfig);
    }

    @Override
    public Constants.QResult deleteDoc(String fileId) {
        int ret = WBNative.WBDeleteDoc(this.mNativeHandle, fileId);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult switchDoc(String fileId) {
        int ret = WBNative.WBSwitchDoc(this.mNativeHandle, fileId);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult saveDocToImages(String fileId, String outputDir) {
        int ret = WBNative.WBSaveDocToImages(this.mNativeHandle, fileId, outputDir);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public List<String> enumerateFiles() {
        // A null result from native becomes an empty list. Otherwise a new ArrayList copy is
        // returned, so callers can change it without touching the array.
        String[] array = WBNative.WBEnumFiles(this.mNativeHandle);
        if (null == array) {
            return new ArrayList<>();
        } else {
            return new ArrayList<>(Arrays.asList(array));
        }
    }

    @Override
    public String getCurrentFileId() {
        return WBNative.WBGetCurrentFileId(this.mNativeHandle);
    }

    @Override
    public WBDocInfo getFileInfo(String fileId) {
        // File info is fetched from native once per fileId and then cached. Later calls return the
        // same WBDocInfo instance until destroy clears the map, so changes made on the native side
        // afterwards are not seen here.
        if (null == this.mDocInfoMap.get(fileId)) {
            WBDocInfoImpl docInfo = new WBDocInfoImpl();
            // Native fills docInfo in place, and five of its fields are then copied into the
            // public WBDocInfo type.
            WBNative.WBGetFileInfo(this.mNativeHandle, fileId, docInfo);

            WBDocInfo info = new WBDocInfo();
            info.fileId = docInfo.getFileID();
            info.name = docInfo.getName();
            info.creator = docInfo.getCreator();
            info.type = docInfo.getType();
            info.docId = docInfo.getDocId();
            this.mDocInfoMap.put(fileId, info);
        }
        return this.mDocInfoMap.get(fileId);
    }

    @Override
    public Constants.QResult sendMessageToExternalHtml(String fileId, String msg) {
        int ret = WBNative.WBSendMessageToExternalHtml(mNativeHandle, fileId, msg);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult clearContents(boolean curPage, Constants.WBClearType type) {
        int ret = WBNative.WBClearContents(this.mNativeHandle, curPage, type.getValue());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult clearUserContents(long userId, boolean curPage, Constants.WBClearType type) {
        int ret = WBNative.WBClearUserContents(this.mNativeHandle, userId, curPage, type.getValue());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult clearDocContents(String fileId, Constants.WBClearType type) {
        int ret = WBNative.WBClearDocContents(this.mNativeHandle, fileId, type.getValue());
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult snapshot(Constants.WBSnapshotMode mode, String outputDir) {
        int ret = WBNative.WBSnapshot(this.mNativeHandle, mode.getValue(), outputDir);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult initVision(WBVisionConfig config) {
        int ret = WBNative.WBInitVision(mNativeHandle, config.width, config.height, config.limited);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult resetVision() {
        int ret = WBNative.WBResetVision(mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult startShareVision() {
        int ret = WBNative.WBStartShareVision(mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult stopShareVision() {
        int ret = WBNative.WBStopShareVision(mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult startFollowVision() {
        int ret = WBNative.WBStartFollowVision(mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult stopFollowVision() {
        int ret = WBNative.WBStopFollowVision(mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult syncVision() {
        int ret = WBNative.WBSyncVision(mNativeHandle);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult sendMessage(long userId, byte[] msg) {
        int ret = WBNative.WBSendMessage(this.mNativeHandle, userId, msg);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult broadcastMessage(byte[] msg) {
        int ret = WBNative.WBBroadcastMessage(this.mNativeHandle, msg);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult setFileCachePath(String path) {
        int ret = WBNative.WBSetFileCachePath(this.mNativeHandle, path);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult enableUIResponse(boolean enable) {
        // The drawer is started or stopped only when the flag actually changes and a view is
        // attached. The flag is stored in any case, so if it is enabled before open, the drawer
        // starts at open time.
        if (enable && !mEnableDrawer) {
            if (this.mWbView != null) {
                this.mWbDrawer.start(GlobalRef.applicationContext, this.mWbView);
            }
        } else if (!enable && mEnableDrawer) {
            if (this.mWbView != null) {
                this.mWbDrawer.stop();
            }
        }
        // Read by open and close to decide whether to start or stop the drawer.
        this.mEnableDrawer = enable;

        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult enableShowDraws(boolean enable) {
        int ret = WBNative.WBEnableShowDraws(this.mNativeHandle, enable);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult enableScaleMove(boolean enable) {
        int ret = WBNative.WBEnableScaleMove(this.mNativeHandle, enable);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult enableAutoSelected(boolean enable) {
        int ret = WBNative.WBEnableAutoSelected(this.mNativeHandle, enable);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult enableCursorPosSync(boolean enable) {
        int ret = WBNative.WBEnableCursorPosSync(this.mNativeHandle, enable);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public Constants.QResult enableShowRemoteCursor(boolean enable) {
        int ret = WBNative.WBEnableShowRemoteCursor(this.mNativeHandle, enable);
        return Constants.QResult.valueOf(ret);
    }

    @Override
    public void onStatusSynced() {
        if (this.mWbCallback != null) {
            this.mWbCallback.onStatusSynced();
        }
    }

    @Override
    public void onPageNumberChanged(int curPage, int totalPages) {
        if (this.mWbCallback != null) {
            this.mWbCallback.onPageNumberChanged(curPage, totalPages);
        }
    }

    @Override
    public void onImageStateChanged(String url, int state) {
        if (this.mWbCallback != null) {
            // The raw native state is mapped to an enum. An unknown value becomes LoadFail through
            // ToWBImageState.
            this.mWbCallback.onImageStateChanged(url, ToWBImageState(state));
        }
    }

    @Override
    public void onHtmlStateChanged(String fileId, String url, int state) {
        if (this.mWbCallback != null) {
            // Unknown html state values fall back to LoadTimeout through ToWBHtmlState.
            this.mWbCallback.onHtmlStateChanged(fileId, url, ToWBHtmlState(state));
        }
    }

    @Override
    public void onViewScaleChanged(float scale) {
        if (this.mWbCallback != null) {
            this.mWbCallback.onViewScaleChanged(scale);
        }
    }

    @Override
    public void onRoleTypeChanged(int newRole) {
        if (this.mWbCallback != null) {
            // An unrecognized role value is reported as Attendee.
            this.mWbCallback.onRoleTypeChanged(ToWBRoleType(newRole));
        }
    }

    @Override
    public void onContentUpdated() {
        if (this.mWbCallback != null) {
            this.mWbCallback.onContentUpdated();
        }
    }

    @Override
    public void onSnapshotComplete(int result, String filename) {
        if (this.mWbCallback != null) {
            // The native int result is turned into a QResult before it is relayed, and the same is
            // done in the other result relays below.
            Constants.QResult qr = Constants.QResult.valueOf(result);
            this.mWbCallback.onSnapshotComplete(qr, filename);
        }
    }

    @Override
    public void onMessage(long userId, byte[] msg) {
        if (this.mWbCallback != null) {
            this.mWbCallback.onMessage(userId, msg);
        }
    }

    @Override
    public void onAddBackgroundImages(int result, String fileId) {
        if (this.mWbCallback != null) {
            Constants.QResult qr = Constants.QResult.valueOf(result);
            this.mWbCallback.onAddBackgroundImages(qr, fileId);
        }
    }

    @Override
    public void onAddH5File(int result, String fileId) {
        if (this.mWbCallback != null) {
            Constants.QResult qr = Constants.QResult.valueOf(result);
            this.mWbCallback.onAddH5File(qr, fileId);
        }
    }

    @Override
    public void onDocTranscodeStatus(int result, String fileId, int progress, int totalPages) {
        if (this.mWbCallback != null) {
            Constants.QResult qr = Constants.QResult.valueOf(result);
            this.mWbCallback.onDocTranscodeStatus(qr, fileId, progress, totalPages);
        }
    }

    @Override
    public void onCreateDoc(int result, String fileId) {
        if (this.mWbCallback != null) {
            Constants.QResult qr = Constants.QResult.valueOf(result);
            this.mWbCallback.onCreateDoc(qr, fileId);
        }
    }

    @Override
    public void onDeleteDoc(int result, String fileId) {
        if (this.mWbCallback != null) {
            Constants.QResult qr = Constants.QResult.valueOf(result);
            this.mWbCallback.onDeleteDoc(qr, fileId);
        }
    }

    @Override
    public void onSwitchDoc(int result, String fileId) {
        if (this.mWbCallback != null) {
            Constants.QResult qr = Constants.QResult.valueOf(result);
            this.mWbCallback.onSwitchDoc(qr, fileId);
        }
    }


    @Override
    public void onSaveDoc(int result, String fileId, String outputDir) {
        if (this.mWbCallback != null) {
            Constants.QResult qr = Constants.QResult.valueOf(result);
            this.mWbCallback.onSaveDoc(qr, fileId, outputDir);
        }
    }

    @Override
    public void onDocThumbnailReady(String fileId, String[] urls) {
        if (this.mWbCallback != null) {
            // Arrays.asList gives a fixed-size list backed by the native array, so callers cannot
            // add to it or remove from it.
            this.mWbCallback.onDocThumbnailReady(fileId, Arrays.asList(urls));
        }
    }

    @Override
    public void onExternalHtmlMessageReceived(String fileId, String message) {
        if (this.mWbCallback != null) {
            this.mWbCallback.onExternalHtmlMessageReceived(fileId, message);
        }
    }

    @Override
    public void onVisionShareStarted(long userId) {
        if (this.mWbCallback != null) {
            this.mWbCallback.onVisionShareStarted(userId);
        }
    }

    @Override
    public void onVisionShareStopped(long userId) {
        if (this.mWbCallback != null) {
            this.mWbCallback.onVisionShareStopped(userId);
        }
    }

    @Override
    public void onUserJoined(long userId, String userName) {
        if (this.mWbCallback != null) {
            this.mWbCallback.onUserJoined(userId, userName);
        }
    }

    @Override
    public void onUserLeft(long userId) {
        if (this.mWbCallback != null) {
            this.mWbCallback.onUserLeft(userId);
        }
    }

    /**
     * Scans the enum for a matching value and falls back to LoadFail. For example, any int that no
     * constant's getValue returns comes back as LoadFail.
     */
    private Constants.WBImageState ToWBImageState(int state) {
        Constants.WBImageState result = Constants.WBImageState.LoadFail;
        for (Constants.WBImageState val : Constants.WBImageState.values()) {
            if (val.getValue() == state) {
                result = val;
                break;
            }
        }
        return result;
    }

    /**
     * A linear match over WBHtmlState values. No match yields LoadTimeout.
     */
    private Constants.WBHtmlState ToWBHtmlState(int state) {
        Constants.WBHtmlState result = Constants.WBHtmlState.LoadTimeout;
        for (Constants.WBHtmlState val : Constants.WBHtmlState.values()) {
            if (val.getValue() == state) {
                result = val;
                break;
            }
        }
        return result;
    }

    /**
     * Static and package-visible, so other classes in this package can reuse it. Any value with no
     * matching constant maps to Attendee.
     */
    static Constants.WBRoleType ToWBRoleType(int type) {
        Constants.WBRoleType result = Constants.WBRoleType.Attendee;
        for (Constants.WBRoleType val : Constants.WBRoleType.values()) {
            if (val.getValue() == type) {
                result = val;
                break;
            }
        }
        return result;
    }

    /**
     * Zero only after destroy. close, leave and stop test it before calling native.
     */
    private long mNativeHandle;
    /**
     * Set by either open and cleared by close. Touch listeners, tool pass-through and background
     * updates act on it only while it is non-null.
     */
    private RtcWbView mWbView;
    /**
     * Set by open when a course page view is involved. close does not clear it.
     */
    private PanoCoursePageView mCoursePageView;
    /**
     * Kept so that close removes exactly the callback that open registered.
     */
    private RtcWbView.Callback mViewCallback;
    /**
     * Per-file cache filled by getFileInfo and emptied only by destroy.
     */
    private final Map<String, WBDocInfo> mDocInfoMap = new HashMap<>();
    private final String mWhiteboardId;
    /**
     * Holds the board that was current when a drawer action began, until onActionEnd switches back
     * to it.
     */
    private String mOldWhiteboardId;
    /**
     * ARGB, opaque white by default. Updated by setBackgroundColor and applied to the course page
     * view on open.
     */
    private int mBgColor = 0xFFFFFFFF;
    private final RtcWbDrawer mWbDrawer;
    /**
     * True from construction. Changed only by enableUIResponse.
     */
    private boolean mEnableDrawer;
    /**
     * The user's callback target. While it is null, native events are dropped.
     */
    private RtcWhiteboard.Callback mWbCallback;
}
