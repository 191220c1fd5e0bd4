// Stand-in for the media layer's DefaultVideoEncoderFactory (outside code that cannot be had here); creates no encoders.
package video.pano;

/** Hardware-first encoder factory; here it only marks the choice made in the engine settings. */
public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
