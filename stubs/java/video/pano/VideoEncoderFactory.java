// Stand-in for the media layer's VideoEncoderFactory (outside code that cannot be had here); a type only.
package video.pano;

/** Creates video encoders for the native engine. */
public interface VideoEncoderFactory {
}
