/*
 * Static JNI entry points for whiteboards, with no Java logic. Every method takes a long handle
 * first. WBSwitch and WBGetCurrentWhiteboardId deal with whiteboard ids; the other calls take no
 * wbId. Calls that add or create documents return a String instead of an int code. WBGetFileInfo
 * fills a WBDocInfoImpl passed in by the caller, and WBSetCallback registers an RtcWbCallbackImpl
 * for events.
 */
package video.pano.rtc.impl.whiteboard;

import android.view.Surface;
import android.view.View;

import java.util.List;

public class WBNative {
    /**
     * The only call here that takes a whiteboard id.
     */
    public static native int WBSwitch(long handle, String wbId);

    public static native String WBGetCurrentWhiteboardId(long handle);

    public static native int WBSetRoleType(long handle, int roleType);

    /**
     * Opening takes the drawing View. The Surface arrives later through WBSurfaceReady and is
     * released with WBSurfaceDestroyed, while WBUpdateViewSize passes size changes.
     */
    public static native int WBOpen(long handle, View drawView);
    public static native int WBClose(long handle);
    public static native int WBSurfaceReady(long handle, Surface surface);
    public static native int WBUpdateViewSize(long handle, int width, int height);
    public static native int WBSurfaceDestroyed(long handle);
    public static native int WBLeave(long handle);
    public static native int WBStop(long handle);

    public static native int WBSetBackgroundImage(long handle, String url, int pageNumber);

    public static native int WBSetBackgroundImageScalingMode(long handle, int scalingMode);

    public static native int WBSetToolType(long handle, int toolType);
    public static native int WBGetToolType(long handle);

    public  static native int WBSetLineWidth(long handle, int lineWidth);
    public static native int WBSetFillType(long handle, int fillType);
    /**
     * Fill, foreground and background colors each take four floats: red, green, blue and alpha.
     */
    public static native int WBSetFillColor(long handle, float red, float green, float blue, float alpha);
    public  static native int WBSetForegroundColor(long handle, float red, float green, float blue, float alpha);
    public static native int WBSetBackgroundColor(long handle, float red, float green, float blue, float alpha);


    public static native int WBSetFontStyle(long handle, int fontStyle);
    public static native int WBSetFontSize(long handle, int fontSize);

    /**
     * Registers a stamp by name and URL; selected is passed to native code with it. WBSetStamp
     * later chooses among added stamps by stampId.
     */
    public  static native int WBAddStamp(long handle, String stampName, String stampUrl, boolean selected);

    /**
     * Set current selected stamp to use.
     */
    public static native int WBSetStamp(long handle, String stampId);

    public static native int WBUndo(long handle);
    public static native int WBRedo(long handle);

    /**
     * Page calls take int page numbers. The autoSwitch and switchNext flags are forwarded to
     * decide whether the view moves to the affected page.
     */
    public static native int WBAddPage(long handle, boolean autoSwitch);
    public  static native int WBInsertPage(long handle, int pageNumber, boolean autoSwitch);

    public static native int WBRemovePage(long handle, int pageNumber, boolean switchNext);

    /**
     * go to destination page
     * @param pageNumber       dest page number
     */
    public static native int WBGotoPage(long handle, int pageNumber);

    public static native int WBPrevPage(long handle);
    public  static native int WBNextPage(long handle);
    public static native int WBPrevStep(long handle);
    public static native int WBNextStep(long handle);

    public  static native int WBAddImage(long handle, String filePath);
    public static native int WBAddAudio(long handle, String filePath);
    public static native int WBAddVideo(long handle, String filePath);
    /**
     * A List of file paths becomes one document; the String result comes back synchronously, while
     * RtcWbCallbackImpl.onAddBackgroundImages carries an errorCode and fileId.
     */
    public static native String WBAddBackgroundImages(long handle, List<String> filePaths);
    public  static native String WBAddH5File(long handle, String url, String name);
    public static native String WBAddDoc(long handle, WBDocContentsImpl wbDocContents);
    public  static native String WBAddDocWithExtHtml(long handle, WBDocExtHtmlImpl wbDocHtml);
    public  static native String WBAddDocWithExtContents(long handle, WBDocExtContentsImpl wbDocExtContents);
    public static native String WBCreateDocWithImages(long handle, List<String> filePaths);
    public static native String WBCreateDocWithFilePath(long handle, String filePath);
    /**
     * Same as WBCreateDocWithFilePath, plus a WBDocConvertConfigImpl whose getters supply type,
     * thumbnails, lifeType and meta.
     */
    public static native String WBCreateDocWithConfig(long handle, String filePath, WBDocConvertConfigImpl config);
    public  static native int WBDeleteDoc(long handle, String fileId);
    public  static native int WBSwitchDoc(long handle, String fileId);
    public  static native int WBSaveDocToImages(long handle, String fileId, String outputDir);
    /**
     * Returns the file ids as an array; WBGetCurrentFileId returns the one in use.
     */
    public static native String[] WBEnumFiles(long handle);
    public static native String WBGetCurrentFileId(long handle);

    public static native int WBSendMessageToExternalHtml(long handle, String fileId, String message);
    /**
     * The caller passes in the WBDocInfoImpl that native code fills through its setters, and the
     * int return reports the outcome.
     */
    public static native int WBGetFileInfo(long handle, String fileId, WBDocInfoImpl docInfo);

    /**
     * curPage and type are passed through to native code; the user variant adds a long userId, and
     * the doc variant names the document by fileId.
     */
    public static native int WBClearContents(long handle, boolean curPage, int type);
    public static native int WBClearUserContents(long handle, long userId, boolean curPage, int type);
    public static native int WBClearDocContents(long handle, String fileId, int type);

    public static native int WBSnapshot(long handle, int mode, String outputDir);

    /**
     * Takes the vision size and an isWb flag; the other vision calls take only the handle.
     */
    public static native int WBInitVision(long handle, int width, int height, boolean isWb);

    public  static native int WBResetVision(long handle);

    public  static native int WBStartShareVision(long handle);
    public  static native int WBStopShareVision(long handle);

    public  static native int WBStartFollowVision(long handle);
    public static native int WBStopFollowVision(long handle);

    public static native int WBSyncVision(long handle);

    /**
     * Messages go either to one toUserId or to everyone, as a String or as bytes; receivers get
     * them through RtcWbCallbackImpl.onMessage as bytes.
     */
    public  static native int WBSendStringMessage(long handle, long toUserId, String message);
    public  static native int WBSendMessage(long handle, long toUserId, byte[] message);
    public  static native int WBBroadcastStringMessage(long handle, String message);
    public  static native int WBBroadcastMessage(long handle, byte[] message);

    public  static native int WBSetFileCachePath(long handle, String filePath);
    public  static native int WBEnableShowDraws(long handle, boolean show);
    public  static native int WBEnableScaleMove(long handle, boolean scaleMove);
    public  static native int WBEnableAutoSelected(long handle, boolean value);
    public  static native int WBEnableCursorPosSync(long handle, boolean value);
    public  static native int WBEnableShowRemoteCursor(long handle, boolean show);


    public  static native int WBSetCallback(long handle, RtcWbCallbackImpl callback);
    public  static native int WBSetCurrentScaleFactor(long handle, float scaleFactor);
    public  static native int WBGetCurrentPageNumber(long handle);

    public static native int WBGetTotalNumberOfPages(long handle);

    /**
     * Returns the scale as a float, matching the value set by WBSetCurrentScaleFactor and reported
     * by onViewScaleChanged.
     */
    public static native float WBGetCurrentScaleFactor(long handle);
}
