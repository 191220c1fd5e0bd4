/*
 * Lazily creates one process-wide EglBase under the class lock and hands out its context on every
 * call. Nothing here ever releases it, so the same context is returned for the life of the
 * process.
 */
package video.pano.rtc.impl;

import video.pano.EglBase;

/**
 * One EGL context for the whole process, shared by the codecs, the filters and the renderers.
 */
public final class EglSharedContextHelper {
    private static EglBase sEglBase;

    private EglSharedContextHelper() {
    }

    /**
     * Creates the EGL base on first use and returns its context ever after.
     */
    public static synchronized EglBase.Context getEglSharedContext() {
        if (sEglBase == null) {
            sEglBase = EglBase.create();
        }
        return sEglBase.getEglBaseContext();
    }
}
