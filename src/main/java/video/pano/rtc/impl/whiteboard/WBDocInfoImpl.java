/*
 * Document description that native code fills through the package-private @CalledByNative setters,
 * and that callers read through the getters.
 */
package video.pano.rtc.impl.whiteboard;

import video.pano.rtc.base.annotation.CalledByNative;
import video.pano.rtc.base.annotation.Keep;

public class WBDocInfoImpl {
    /**
     * Until native code sets them, the fields keep their defaults: empty strings, creator 0 and
     * type 1.
     */
    private String fileId = "";
    private String name = "";
    private long creator = 0;
    private int type = 1;
    private String docId = "";

    /**
     * Named getFileID but returns the fileId field; the native side looks the method up by this
     * spelling.
     */
    @Keep @CalledByNative
    public String getFileID() {
        return fileId;
    }

    @Keep @CalledByNative
    public String getName() {
        return name;
    }

    @Keep @CalledByNative
    public long getCreator() {
        return creator;
    }

    @Keep @CalledByNative
    public int getType() {
        return type;
    }

    @Keep @CalledByNative
    public String getDocId() {
        return docId;
    }

    /**
     * Package-private, so only this package and native code can change a filled record.
     */
    @Keep @CalledByNative
    void setFileID(String fileID) {
        this.fileId = fileID;
    }
    @Keep @CalledByNative
    void setName(String name) {
        this.name = name;
    }
    @Keep @CalledByNative
    void setCreator(long creator) {
        this.creator = creator;
    }
    @Keep @CalledByNative
    void setType(int type) {
        this.type = type;
    }
    @Keep @CalledByNative
    void setDocId(String docId) {
        this.docId = docId;
    }
}
