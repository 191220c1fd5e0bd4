package video.pano.rtc.video;

import android.opengl.GLES20;

public class GPUImageExtBrightnessSubFilter extends GPUImageInput {
    private final static String TAG = "GPUImageExtBrightnessSubFilter";
    private int brightnessLocation;
    private float brightness;
    private float distanceNormalizationFactor = 8.0f;
    private int disFactorLocation;
    private int singleStepOffsetLocation;

    public GPUImageExtBrightnessSubFilter(String vertex, String  frag, boolean isOESInput) {
        super(vertex, frag, isOESInput);
        brightness = 0.f;
    }

    /**
     * @param newValue The new value to be set.
     */
    public void setBrightness(float newValue)
    {
        // Kept in a field so onInitialized can apply it again once the program exists.
        brightness = newValue;
        setFloat(brightnessLocation, brightness);
    }

    /**
     * You should not call this function directly, should be called by GLES filter frame work
     *
     */
    @Override
    public void  onInit(){
        super.onInit();
        // Names must match the shader's uniforms. A missing name yields -1, and GL ignores uniform
        // writes to -1.
        brightnessLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
        disFactorLocation = GLES20.glGetUniformLocation(getProgram(), "distanceNormalizationFactor");
        singleStepOffsetLocation = GLES20.glGetUniformLocation(getProgram(), "singleStepOffset");
    }

    /**
     * You should not call this function directly, should be called by GLES filter frame work
     *
     */
    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sends values stored before init, since uniform locations are only looked up in onInit.
        setBrightness(brightness);
        setDistanceNormalizationFactor(distanceNormalizationFactor);
    }

    public void setDistanceNormalizationFactor(final float newValue){
        distanceNormalizationFactor = newValue;
        setFloat(disFactorLocation, newValue);
    }

    public void setTexelSize(final int w, final int h) {
        // A zero size gives offset 0 instead of dividing by zero, so that axis is not stepped.
        setFloatVec2(singleStepOffsetLocation, new float[] {w == 0 ? 0 : 1.0f / w, h == 0 ? 0 : 1.0f / h});
    }

    /**
     * You should not call this function directly, should be called by GLES filter frame work
     *
     */
    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        super.onOutputSizeChanged(width, height);
    }
}
