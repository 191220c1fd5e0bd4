// Stand-in for the media layer's VideoDecoderFactory (outside code that cannot be had here); a type only.
package video.pano;

/** Creates video decoders for the native engine. */
public interface VideoDecoderFactory {
}
