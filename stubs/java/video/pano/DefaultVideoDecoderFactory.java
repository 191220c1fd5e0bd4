// Stand-in for the media layer's DefaultVideoDecoderFactory (outside code that cannot be had here); creates no decoders.
package video.pano;

/** Hardware-first decoder factory; here it only marks the choice made in the engine settings. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
