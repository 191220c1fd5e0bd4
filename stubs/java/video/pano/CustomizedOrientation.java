// Stand-in for the media layer's CustomizedOrientation (outside code that cannot be had here). The camera capture that
// would apply these settings is absent, so they are only kept.
package video.pano;

import java.util.HashMap;
import java.util.Map;

/** Per-process camera orientation override and mirror correction switch. */
public class CustomizedOrientation {
    private static final Map<Integer, Integer> sDeviceOrientations = new HashMap<>();
    private static volatile boolean sMirrorCorrection;

    /** A null rotation clears the override for that camera. */
    public static synchronized void setDeviceOrientation(int cameraIndex, Integer rotationDegree) {
        sDeviceOrientations.put(cameraIndex, rotationDegree);
    }

    public static void setMirrorCorrection(boolean on) {
        sMirrorCorrection = on;
    }
}
