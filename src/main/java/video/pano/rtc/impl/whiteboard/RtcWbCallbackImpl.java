package video.pano.rtc.impl.whiteboard;

/**
 * Whiteboard events for a handle registered with WBNative.WBSetCallback. Document operations
 * report an errorCode together with the docId they concern; user events carry the long userId.
 */
public interface RtcWbCallbackImpl {
    void onStatusSynced();

    void onPageNumberChanged(int currentPage, int totalNumberOfPages);

    void onImageStateChanged(String imageId, int loadState);

    void onHtmlStateChanged(String htmlId, String url, int loadState);

    void onViewScaleChanged(float scaleFactor);

    void onRoleTypeChanged(int roleType);

    void onContentUpdated();

    void onSnapshotComplete(int errorCode, String localPath);

    void onMessage(long fromUserId, byte[] data);

    void onAddBackgroundImages(int errorCode, String path);

    void onAddH5File(int errorCode, String id);

    void onDocTranscodeStatus(int errorCode, String docId, int docType, int transcodeStatus);

    void onCreateDoc(int errorCode, String docId);

    void onDeleteDoc(int errorCode, String docId);

    void onSwitchDoc(int errorCode, String docId);

    void onSaveDoc(int errorCode, String docId, String path);

    void onDocThumbnailReady(String docId, String[] thumbUrls);

    void onExternalHtmlMessageReceived(String htmlId, String message);

    void onVisionShareStarted(long userId);

    void onVisionShareStopped(long userId);

    void onUserJoined(long userId, String userName);

    void onUserLeft(long userId);
}
