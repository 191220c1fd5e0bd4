// Stand-in for the media layer's EglBase (outside code that cannot be had here); no EGL, plain objects only.
package video.pano;

/** Holder of a shared rendering context. */
public interface EglBase {
    /** A shared rendering context handed to encoders, decoders and capturers. */
    interface Context {
    }

    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }

            @Override
            public void release() {
            }
        };
    }

    Context getEglBaseContext();

    /** Frees the context; there is nothing to free without EGL. */
    void release();
}
