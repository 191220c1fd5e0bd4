/*
 * Java side of annotations. The manager caches one PanoAnnotationImpl per annoId, and each of that
 * object's methods calls a static AnnoNative function with the shared native handle and the
 * annoId. Results come back as int codes turned into QResult, and enum arguments are sent as their
 * int values. Events flow the other way: native code calls onAnnoRoleChanged and
 * onSnapshotComplete on an annotation only after setCallback has registered it with a non-null
 * callback. The annotation then converts the codes and passes them to the app's Callback.
 */
package com.welvavia.rtc.impl;

import android.view.Surface;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.Constants.QResult;
import com.welvavia.rtc.api.PanoAnnotation;
import com.welvavia.rtc.api.PanoAnnotationManager;

import java.util.HashMap;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;
import video.pano.rtc.impl.whiteboard.AnnoNative;
import video.pano.rtc.impl.whiteboard.PanoAnnoCallbackImpl;

/**
 * Gives out one PanoAnnotation per annoId; each call on it goes to AnnoNative with that annoId.
 */
public class PanoAnnotationMgrImpl implements PanoAnnotationManager {
    /**
     * The same handle is handed to every annotation this manager creates.
     */
    private final long mNativeHandle;
    /**
     * Entries are only ever added, so an annotation object lasts as long as the manager, even
     * after close or stop. The map is unsynchronized.
     */
    private final HashMap<String, PanoAnnotationImpl> mAnnotations = new HashMap<>();

    PanoAnnotationMgrImpl(long nativeHandle) {
        mNativeHandle = nativeHandle;
    }

    /**
     * The same object is returned for the same annoId.
     */
    @Override
    public PanoAnnotation getAnnotation(String annoId) {
        // HashMap accepts a null key, so a null annoId also gets a cached annotation.
        PanoAnnotationImpl annotation = mAnnotations.get(annoId);
        if (annotation == null) {
            annotation = new PanoAnnotationImpl(mNativeHandle, annoId);
            mAnnotations.put(annoId, annotation);
        }
        return annotation;
    }

    /**
     * One annotation. Native events arrive through PanoAnnoCallbackImpl and are converted for the
     * app's Callback.
     */
    static class PanoAnnotationImpl implements PanoAnnotation, PanoAnnoCallbackImpl {
        private final long mNativeHandle;
        private final String mAnnoId;
        /**
         * Written by setCallback and read by the native event methods, which copy it to a local
         * before use.
         */
        private Callback mCallback;

        PanoAnnotationImpl(long nativeHandle, String annoId) {
            mNativeHandle = nativeHandle;
            mAnnoId = annoId;
        }

        @Override
        public QResult open(Surface surface) {
            // The surface goes straight to native code; nothing is checked on the Java side.
            return QResult.valueOf(AnnoNative.AnnoOpen(mNativeHandle, mAnnoId, surface));
        }

        @Override
        public QResult setRoleType(Constants.WBRoleType role) {
            // A null role throws NullPointerException before native code is reached; the other
            // enum setters behave the same way.
            return QResult.valueOf(AnnoNative.AnnoSetRoleType(mNativeHandle, mAnnoId, role.getValue()));
        }

        @Override
        public QResult updateViewSize(int width, int height) {
            return QResult.valueOf(AnnoNative.AnnoUpdateViewSize(mNativeHandle, mAnnoId, width, height));
        }

        @Override
        public QResult close() {
            return QResult.valueOf(AnnoNative.AnnoClose(mNativeHandle, mAnnoId));
        }

        @Override
        public QResult stop() {
            return QResult.valueOf(AnnoNative.AnnoStop(mNativeHandle, mAnnoId));
        }

        @Override
        public QResult setVisible(boolean visible) {
            return QResult.valueOf(AnnoNative.AnnoSetVisible(mNativeHandle, mAnnoId, visible));
        }

        @Override
        public QResult setToolType(Constants.WBToolType type) {
            return QResult.valueOf(AnnoNative.AnnoSetToolType(mNativeHandle, mAnnoId, type.getValue()));
        }

        @Override
        public Constants.WBToolType getToolType() {
            // The native int is mapped back to the enum through WBToolType.valueOf.
            return Constants.WBToolType.valueOf(AnnoNative.AnnoGetToolType(mNativeHandle, mAnnoId));
        }

        @Override
        public QResult setLineWidth(int width) {
            return QResult.valueOf(AnnoNative.AnnoSetLineWidth(mNativeHandle, mAnnoId, width));
        }

        @Override
        public QResult setColor(float red, float green, float blue, float alpha) {
            // The four components are passed unchanged; their range is not checked here.
            return QResult.valueOf(AnnoNative.AnnoSetColor(mNativeHandle, mAnnoId, red, green, blue, alpha));
        }

        @Override
        public QResult setFillType(Constants.WBFillType type) {
            return QResult.valueOf(AnnoNative.AnnoSetFillType(mNativeHandle, mAnnoId, type.getValue()));
        }

        @Override
        public QResult setFillColor(float red, float green, float blue, float alpha) {
            return QResult.valueOf(AnnoNative.AnnoSetFillColor(mNativeHandle, mAnnoId, red, green, blue, alpha));
        }

        @Override
        public QResult setFontStyle(Constants.WBFontStyle style) {
            return QResult.valueOf(AnnoNative.AnnoSetFontStyle(mNativeHandle, mAnnoId, style.getValue()));
        }

        @Override
        public QResult setFontSize(int size) {
            return QResult.valueOf(AnnoNative.AnnoSetFontSize(mNativeHandle, mAnnoId, size));
        }

        @Override
        public QResult clearContents() {
            return QResult.valueOf(AnnoNative.AnnoClearContents(mNativeHandle, mAnnoId));
        }

        @Override
        public QResult clearUserContents(long userId) {
            return QResult.valueOf(AnnoNative.AnnoClearUserContents(mNativeHandle, mAnnoId, userId));
        }

        @Override
        public QResult undo() {
            return QResult.valueOf(AnnoNative.AnnoUndo(mNativeHandle, mAnnoId));
        }

        @Override
        public QResult redo() {
            return QResult.valueOf(AnnoNative.AnnoRedo(mNativeHandle, mAnnoId));
        }

        @Override
        public QResult snapshot(String filePath) {
            return QResult.valueOf(AnnoNative.AnnoSnapshot(mNativeHandle, mAnnoId, filePath));
        }

        @Override
        public QResult setAspectSize(int width, int height) {
            return QResult.valueOf(AnnoNative.AnnoSetAspectSize(mNativeHandle, mAnnoId, width, height));
        }

        @Override
        public QResult setScalingMode(Constants.WBImageScalingMode mode) {
            return QResult.valueOf(AnnoNative.AnnoSetScalingMode(mNativeHandle, mAnnoId, mode.getValue()));
        }

        @Override
        public QResult enableLocalRender(boolean enable) {
            return QResult.valueOf(AnnoNative.AnnoEnableLocalRender(mNativeHandle, mAnnoId, enable));
        }

        /**
         * A null callback unregisters this annotation's events on the native side.
         */
        @Override
        public QResult setCallback(Callback callback) {
            // Stored before native registration, so an event arriving right after registration
            // already finds the callback.
            mCallback = callback;
            // Native code gets this object rather than the app's callback, so every event passes
            // through the conversions below.
            return QResult.valueOf(AnnoNative.AnnoSetCallback(mNativeHandle, mAnnoId, callback != null ? this : null));
        }

        @Override
        @Keep
        @CalledByNative
        public void onAnnoRoleChanged(int roleType) {
            // A local copy, so a setCallback(null) running on another thread between the check and
            // the call cannot cause a NullPointerException.
            Callback callback = mCallback;
            if (callback != null) {
                // RtcWhiteboardImpl.ToWBRoleType turns the native role int into the enum the app
                // sees.
                callback.onAnnoRoleChanged(RtcWhiteboardImpl.ToWBRoleType(roleType));
            }
        }

        @Override
        @Keep
        @CalledByNative
        public void onSnapshotComplete(int code, String filePath) {
            Callback callback = mCallback;
            if (callback != null) {
                // The native result code is turned into a QResult; filePath is passed on
                // unchanged.
                callback.onSnapshotComplete(QResult.valueOf(code), filePath);
            }
        }
    }
}
