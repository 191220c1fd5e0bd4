/*
 * Annotation start and stop events by user or annoId; video events also report the tool type.
 */
package video.pano.rtc.impl.whiteboard;

public interface PanoAnnoMgrCallbackImpl {
    void onVideoAnnotationStart(long userId, int toolType);

    void onVideoAnnotationStop(long userId, int toolType);

    void onShareAnnotationStart(long userId);

    void onShareAnnotationStop(long userId);

    void onExternalAnnotationStart(String annoId);

    void onExternalAnnotationStop(String annoId);
}
