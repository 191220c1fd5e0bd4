/*
 * Event surface for one whiteboard handle. Page, scale, role and load-state methods report view
 * changes. Document methods report the results of document work. Message, vision-share and user
 * methods report activity by other participants. Load states, role types and error codes arrive as
 * plain ints.
 */
package video.pano.rtc.impl.whiteboard;

/**
 * Whiteboard events for a handle registered with WBNative.WBSetCallback. Document operations
 * report an errorCode together with the fileId they concern; user events carry the long userId.
 */
public interface RtcWbCallbackImpl {
    void onStatusSynced();

    void onPageNumberChanged(int currentPage, int totalNumberOfPages);

    void onImageStateChanged(String url, int loadState);

    void onHtmlStateChanged(String fileId, String url, int loadState);

    void onViewScaleChanged(float scaleFactor);

    void onRoleTypeChanged(int roleType);

    void onContentUpdated();

    void onSnapshotComplete(int errorCode, String localPath);

    /**
     * The payload arrives as raw bytes; string messages sent with WBNative.WBSendStringMessage are
     * not separated from byte messages here.
     */
    void onMessage(long fromUserId, byte[] data);

    void onAddBackgroundImages(int errorCode, String fileId);

    void onAddH5File(int errorCode, String fileId);

    /**
     * Reports transcoding progress together with totalPages for the same fileId.
     */
    void onDocTranscodeStatus(int errorCode, String fileId, int progress, int totalPages);

    void onCreateDoc(int errorCode, String fileId);

    void onDeleteDoc(int errorCode, String fileId);

    void onSwitchDoc(int errorCode, String fileId);

    void onSaveDoc(int errorCode, String fileId, String path);

    /**
     * One thumbnail URL per array entry for the document named by fileId.
     */
    void onDocThumbnailReady(String fileId, String[] thumbUrls);

    void onExternalHtmlMessageReceived(String fileId, String message);

    void onVisionShareStarted(long userId);

    void onVisionShareStopped(long userId);

    void onUserJoined(long userId, String userName);

    void onUserLeft(long userId);
}
