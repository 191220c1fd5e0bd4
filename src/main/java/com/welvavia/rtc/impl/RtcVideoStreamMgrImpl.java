/*
 * Keeps three maps: stream id to StreamInfo, stream id to local proxy, and a "userId/streamId" key
 * to remote proxy. Native code draws into the proxies, which forward to the app's current render.
 * Setting a render swaps only the target, so the proxy object native code holds stays the same.
 * Local proxies run each frame through the filter manager, using the device id built from the
 * stream's camera id. Stream events only update StreamInfo entries that addStream created.
 */
package com.welvavia.rtc.impl;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import com.welvavia.rtc.api.Constants;
import com.welvavia.rtc.api.IVideoRender;
import com.welvavia.rtc.api.RtcVideoStreamManager;

import java.util.Arrays;
import java.util.HashMap;

import video.pano.VideoFrame;
import video.pano.rtc.impl.GlobalRef;
import video.pano.rtc.impl.PLogger;

/**
 * Keeps the local video streams and the proxy renders native code draws into: one local proxy per
 * stream id and one remote proxy per (user id, stream id). Local proxies may be set before a join
 * and survive a leave, and pass each frame through the filters of the stream's capture device;
 * remote proxies belong to the channel.
 */
public class RtcVideoStreamMgrImpl implements RtcVideoStreamManager {
    private static final String TAG = "RtcVideoStreamMgrImpl";
    /**
     * A native device id is this prefix plus the Android camera id; getCaptureDevice and
     * getCameraId convert both ways, for example "camera-1" and "1".
     */
    private static final String CAMERA_DEVICE_PREFIX = "camera-";

    /**
     * State of one local stream. cameraId is the Android camera id in use, "" when unknown.
     */
    static class StreamInfo {
        int streamId;
        boolean started;
        boolean muted;
        Constants.VideoProfileType profile;
        String cameraId = "";
    }

    /**
     * Entries are added only by addStream and never removed here.
     */
    private final HashMap<Integer, StreamInfo> mStreams = new HashMap<>();
    private final HashMap<Integer, ProxyVideoRender> mLocalRenders = new HashMap<>();
    /**
     * Keyed by remoteKey; user 42 with stream 0 gives "42/0".
     */
    private final HashMap<String, ProxyVideoRender> mRemoteRenders = new HashMap<>();
    private final RtcVideoFilterMgrImpl mFilterMgr;

    RtcVideoStreamMgrImpl(long nativeHandle, RtcVideoFilterMgrImpl filterMgr) {
        mFilterMgr = filterMgr;
    }

    @Override
    public Constants.QResult setLocalVideoRender(int streamId, IVideoRender render) {
        // Reuses an existing proxy so native code keeps drawing into the same object; the new
        // render, even null, just replaces the target.
        ProxyVideoRender proxy = mLocalRenders.get(streamId);
        if (proxy == null) {
            proxy = new ProxyVideoRender() {
                @Override
                public void onFrame(VideoFrame frame) {
                    // The device is looked up on every frame, so a camera change for the stream
                    // applies from the next frame on.
                    VideoFrame filtered = mFilterMgr.filterFrame(frame, getCaptureDevice(streamId));
                    super.onFrame(filtered);
                    // Only a frame the filter manager built is released here; the incoming frame
                    // still belongs to the caller.
                    if (filtered != frame) {
                        filtered.release();
                    }
                }
            };
            mLocalRenders.put(streamId, proxy);
        }
        proxy.setTarget(render);
        return Constants.QResult.OK;
    }

    @Override
    public Constants.QResult setRemoteVideoRender(long userId, int streamId, IVideoRender render) {
        String key = remoteKey(userId, streamId);
        ProxyVideoRender proxy = mRemoteRenders.get(key);
        if (proxy == null) {
            // Remote frames are not filtered, so a plain proxy is enough.
            proxy = createProxyRender();
            mRemoteRenders.put(key, proxy);
        }
        proxy.setTarget(render);
        return Constants.QResult.OK;
    }

    ProxyVideoRender createProxyRender() {
        return new ProxyVideoRender();
    }

    ProxyVideoRender getLocalProxyRender(int streamId) {
        return mLocalRenders.get(streamId);
    }

    /**
     * Removing an unknown id passes null to detach, which ignores it.
     */
    void removeLocalProxyRender(int streamId) {
        detach(mLocalRenders.remove(streamId));
    }

    ProxyVideoRender getRemoteProxyRender(long userId, int streamId) {
        return mRemoteRenders.get(remoteKey(userId, streamId));
    }

    void removeRemoteProxyRender(long userId, int streamId) {
        detach(mRemoteRenders.remove(remoteKey(userId, streamId)));
    }

    void removeAllLocalProxyRenders() {
        for (ProxyVideoRender proxy : mLocalRenders.values()) {
            detach(proxy);
        }
        mLocalRenders.clear();
    }

    void removeAllRemoteProxyRenders() {
        for (ProxyVideoRender proxy : mRemoteRenders.values()) {
            detach(proxy);
        }
        mRemoteRenders.clear();
    }

    /**
     * The device id of the stream's camera in the native format ("camera-" + camera id), or ""
     * when the stream does not exist or its camera is unknown.
     */
    String getCaptureDevice(int streamId) {
        StreamInfo stream = mStreams.get(streamId);
        if (stream == null || stream.cameraId.isEmpty()) {
            return "";
        }
        return CAMERA_DEVICE_PREFIX + stream.cameraId;
    }

    StreamInfo getStream(int streamId) {
        return mStreams.get(streamId);
    }

    /**
     * Replaces any earlier info for the id, so that entry's started and muted flags are lost.
     */
    void addStream(int streamId, StreamInfo info) {
        mStreams.put(streamId, info);
    }

    void onLocalVideoStreamStarted(int streamId, Constants.VideoProfileType profile) {
        // Events for a stream that was never added are ignored, so addStream must come first.
        StreamInfo stream = mStreams.get(streamId);
        if (stream != null) {
            stream.started = true;
            stream.profile = profile;
        }
    }

    void onLocalVideoStreamStopped(int streamId) {
        StreamInfo stream = mStreams.get(streamId);
        if (stream != null) {
            stream.started = false;
        }
    }

    void onLocalVideoStreamMuteState(int streamId, boolean muted) {
        StreamInfo stream = mStreams.get(streamId);
        if (stream != null) {
            stream.muted = muted;
        }
    }

    /**
     * Drops the channel's state: the remote proxies and the started/muted state of the streams.
     * Local proxies are kept, since the app may set them before the next join.
     */
    void clearForLeave() {
        // Remote proxies are dropped first; each stream's profile and cameraId are kept for the
        // next join.
        removeAllRemoteProxyRenders();
        for (StreamInfo stream : mStreams.values()) {
            stream.started = false;
            stream.muted = false;
        }
    }

    /**
     * Only logs the state; no stream state changes.
     */
    void notifyChannelFailover(Constants.FailoverState state) {
        PLogger.i(TAG, "notifyChannelFailover, state=" + state);
    }

    /**
     * Maps a native device id ("camera-" + camera id) to the Android camera id, "" if it has no
     * camera prefix.
     */
    static String getCameraId(String deviceId) {
        // For example, "camera-0" gives "0", while an id without the prefix or a null id gives "".
        if (deviceId == null || !deviceId.startsWith(CAMERA_DEVICE_PREFIX)) {
            return "";
        }
        return deviceId.substring(CAMERA_DEVICE_PREFIX.length());
    }

    /**
     * True when the camera id is non-empty and one of the device's cameras.
     */
    static boolean verifyCameraId(String cameraId) {
        // Empty ids are rejected without querying the system.
        if (cameraId == null || cameraId.isEmpty()) {
            return false;
        }
        // Reads the application context from GlobalRef, which must be set before this is called.
        CameraManager manager = (CameraManager) GlobalRef.applicationContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            return manager != null && Arrays.asList(manager.getCameraIdList()).contains(cameraId);
        } catch (Exception e) {
            PLogger.e(TAG, "verifyCameraId error: " + e.getMessage());
            return false;
        }
    }

    private static String remoteKey(long userId, int streamId) {
        // Decimal numbers joined by '/', so distinct pairs never collide: "1/23" and "12/3"
        // differ.
        return userId + "/" + streamId;
    }

    private static void detach(ProxyVideoRender proxy) {
        if (proxy != null) {
            proxy.setTarget(null);
        }
    }
}
