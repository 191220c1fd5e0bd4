/*
 * Static JNI entry points for annotations, with no Java logic of their own. Every method takes a
 * long handle and a String annoId, so one handle can serve several annotations, each named by its
 * annoId. Most calls return an int result code. AnnoGetToolType returns the tool type as that int.
 * AnnoOpen binds an annotation to an Android Surface, and AnnoSetCallback registers a
 * PanoAnnoCallbackImpl to receive role and snapshot events.
 */
package video.pano.rtc.impl.whiteboard;

import android.view.Surface;

public class AnnoNative {
    /**
     * The Surface passed here is the render target for this annoId; AnnoUpdateViewSize reports its
     * size separately in width and height.
     */
    public static native int AnnoOpen(long handle, String annoId, Surface surface);

    public static native int AnnoSetRoleType(long handle, String annoId, int roleType);

    public static native int AnnoUpdateViewSize(long handle, String annoId, int width, int height);

    public static native int AnnoClose(long handle, String annoId);

    public static native int AnnoStop(long handle, String annoId);

    public static native int AnnoSetVisible(long handle, String annoId, boolean visible);

    public static native int AnnoSetToolType(long handle, String annoId, int toolType);

    public static native int AnnoGetToolType(long handle, String annoId);
    public static native int AnnoSetLineWidth(long handle, String annoId, int lineWidth);

    /**
     * Colors travel as four separate floats, red, green, blue and alpha, rather than as one packed
     * Android color int; AnnoSetFillColor uses the same layout.
     */
    public static native int AnnoSetColor(
        long handle, String annoId,
        float red, float green, float blue, float alpha);

    public static native int AnnoSetFillType(long handle, String annoId, int fillType);

    public static native int AnnoSetFillColor(
        long handle, String annoId,
        float red, float green, float blue, float alpha);

    public static native int AnnoSetFontStyle(long handle, String annoId, int fontStyle);

    public static native int AnnoSetFontSize(long handle, String annoId, int fontSize);

    public static native int AnnoClearContents(long handle, String annoId);

    /**
     * Unlike AnnoClearContents, this clear is limited to one user's strokes, named by the same
     * long userId type that PanoAnnoMgrCallbackImpl reports.
     */
    public static native int AnnoClearUserContents(long handle, String annoId, long userId);

    public static native int AnnoUndo(long handle, String annoId);

    public static native int AnnoRedo(long handle, String annoId);

    public static native int AnnoSnapshot(long handle, String annoId, String filePath);

    public static native int AnnoSetAspectSize(long handle, String annoId, int width, int height);

    public static native int AnnoSetScalingMode(long handle, String annoId, int scalingMode);

    public static native int AnnoEnableLocalRender(long handle, String annoId, boolean enabled);

    public static native int AnnoSetCallback(long handle, String annoId, PanoAnnoCallbackImpl callback);

}
