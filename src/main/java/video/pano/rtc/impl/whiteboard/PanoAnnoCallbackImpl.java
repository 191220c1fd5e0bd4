/*
 * Per-annotation events: role changes and snapshot completion, each with a result code and file
 * path.
 */
package video.pano.rtc.impl.whiteboard;

public interface PanoAnnoCallbackImpl {
    void onAnnoRoleChanged(int roleType);

    void onSnapshotComplete(int code, String filePath);
}
