package video.pano.rtc.video;

import java.nio.FloatBuffer;

/**
 * Runs two sub-filter passes in sequence. Only the first may read an OES texture; the second reads
 * the first pass's output texture.
 */
public class GPUImageExtBrightnessFilter {
    private final static String TAG = "GPUImageExtBrightnessFilter";
    private final GPUImageExtBrightnessSubFilter mSubFilterRound1;
    private final GPUImageExtBrightnessSubFilter mSubFilterRound2;

    public GPUImageExtBrightnessFilter(String vertexRound1, String fragmentRound1,String vertexRound2, String fragmentRound2, boolean isOESInput) {
        mSubFilterRound1 = new GPUImageExtBrightnessSubFilter(vertexRound1, fragmentRound1, isOESInput);
        mSubFilterRound2 = new GPUImageExtBrightnessSubFilter(vertexRound2, fragmentRound2, false);
    }

    /**
     * @param newValue The new value to be set.
     */
    public void setBrightness(float newValue)
    {
        // Pass one keeps brightness at 0, so the value is applied once, in pass two only.
        mSubFilterRound1.setBrightness(0);
        mSubFilterRound2.setBrightness(newValue);
    }

    /**
     *
     * @param newValue The new value of normalization factor
     */
    public void setDistanceNormalizationFactor(float newValue){
        mSubFilterRound1.setDistanceNormalizationFactor(newValue);
        mSubFilterRound2.setDistanceNormalizationFactor(newValue);
    }

    /**
     * You should not call this function directly, should be called by GLES filter frame work
     *
     */
    public void onInit() {
        mSubFilterRound1.onInit();
        mSubFilterRound2.onInit();
    }

    /**
     * You should not call this function directly, should be called by GLES filter frame work
     *
     */
    public final void destroy() {
        mSubFilterRound1.destroy();
        mSubFilterRound2.destroy();
    }

    /**
     * You should not call this function directly, should be called by GLES filter frame work
     *
     */
    public void onOutputSizeChanged(final int width, final int height) {
        // Pass one steps one texel horizontally and pass two one texel vertically. For example,
        // 640x480 gives offsets (1/640, 0), then (0, 1/480).
        mSubFilterRound1.setTexelSize(width, 0);
        mSubFilterRound1.onOutputSizeChanged(width, height);
        mSubFilterRound2.setTexelSize(0, height);
        mSubFilterRound2.onOutputSizeChanged(width, height);
    }

    /**
     * You should not call this function directly, should be called by GLES filter frame work
     *
     */
    public void initGPUImageInputFrameBuffer(final int width,final int height){
        mSubFilterRound1.initGPUImageInputFrameBuffer(width, height);
        mSubFilterRound2.initGPUImageInputFrameBuffer(width, height);
    }

    /**
     * GLES transform matrix.
     * @param mtx   texture transform matrix
     */
    public void setTextureTransformMatrix(float[] mtx){
        mSubFilterRound1.setTextureTransformMatrix(mtx);
        mSubFilterRound2.setTextureTransformMatrix(mtx);
    }

    /**
     * You should not call this function directly, should be called by GLES filter frame work
     *
     */
    public int onDrawToTexture(final int textureId, final FloatBuffer vertexBuffer, final FloatBuffer textureBuffer) {
        // Order matters: the texture pass one returns is the input of pass two.
        int round1TextureId = mSubFilterRound1.onDrawToTexture(textureId, vertexBuffer, textureBuffer);
        return mSubFilterRound2.onDrawToTexture(round1TextureId, vertexBuffer, textureBuffer);
    }
}
