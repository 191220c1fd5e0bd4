/*
 * Attaches a render to one stream of the local user or of a remote user, each stream picked by its
 * id.
 */
package com.welvavia.rtc.api;

/**
 * Video renders per stream, obtained from RtcEngine.getVideoStreamManager. Stream 0 is the camera
 * stream that RtcEngine.setLocalVideoRender and setRemoteVideoRender use.
 */
public interface RtcVideoStreamManager {
    Constants.QResult setLocalVideoRender(int streamId, IVideoRender render);

    Constants.QResult setRemoteVideoRender(long userId, int streamId, IVideoRender render);
}
