/*
 * Wraps one GLES 2.0 program that samples an input texture (2D or external OES) through a
 * texture-transform matrix. It draws a four-vertex triangle strip into an offscreen RGBA texture
 * that this object owns. onInit compiles the sources, initGPUImageInputFrameBuffer allocates the
 * target, and onDrawToTexture binds everything per frame and returns the target's texture id, so
 * one instance's output can be the next one's input. Subclasses queue uniform writes through
 * runOnDraw, and the queue is drained under the same lock at the start of each draw.
 */
package video.pano.rtc.video;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * A GL program drawing one input texture into its own frame buffer texture. Shaders use the
 * attributes "position" and "inputTextureCoordinate", the sampler uniform "inputImageTexture"
 * (samplerExternalOES for OES input) and the mat4 uniform "textureTransform" applied to the
 * texture coordinates. Uniform writes (setFloat, setFloatVec2) are queued and run on the GL thread
 * at the next draw. Order: onInit, onOutputSizeChanged and initGPUImageInputFrameBuffer,
 * then onDrawToTexture; the first draw calls onInitialized.
 */
public class GPUImageInput {
    /**
     * Column-major 4x4 identity, so an unset transform leaves texture coordinates unchanged.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private final String mVertexShader;
    private final String mFragmentShader;
    private final int mTextureTarget;
    /**
     * Guarded by its own monitor because writers may be on another thread than the draw; tasks run
     * in FIFO order.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<>();
    /**
     * Stored by reference: setTextureTransformMatrix keeps the caller's array, so later edits to
     * it affect the next draw.
     */
    private float[] mTextureTransform = IDENTITY;
    private int mProgram;
    private int mPositionLocation;
    private int mTexCoordLocation;
    private int mTextureLocation;
    private int mTransformLocation;
    /**
     * mInitialized tracks whether the program exists, for destroy. mInitializedCalled makes
     * onInitialized run once per program, and destroy resets both so that a later onInit plus draw
     * calls it again.
     */
    private boolean mInitialized;
    private boolean mInitializedCalled;
    private int mOutputWidth;
    private int mOutputHeight;
    /**
     * Zero means no frame buffer exists; destroyFrameBuffer uses this as its guard.
     */
    private int mFrameBuffer;
    private int mFrameBufferTexture;

    public GPUImageInput(String vertexShader, String fragmentShader, boolean isOESInput) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
        mTextureTarget = isOESInput ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
    }

    /**
     * Builds the program on the GL thread. Queued uniform writes from before are dropped: their
     * locations were not known yet, and onInitialized applies the values again.
     */
    public void onInit() {
        mProgram = loadProgram(mVertexShader, mFragmentShader);
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "position");
        mTexCoordLocation = GLES20.glGetAttribLocation(mProgram, "inputTextureCoordinate");
        mTextureLocation = GLES20.glGetUniformLocation(mProgram, "inputImageTexture");
        mTransformLocation = GLES20.glGetUniformLocation(mProgram, "textureTransform");
        synchronized (mRunOnDraw) {
            mRunOnDraw.clear();
        }
        mInitialized = true;
    }

    /** Hook run once, at the first draw after onInit. */
    public void onInitialized() {
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public int getProgram() {
        return mProgram;
    }

    /**
     * Creates (or recreates) the output texture and frame buffer of the given size.
     */
    public void initGPUImageInputFrameBuffer(int width, int height) {
        // Deleting first means a size change can call this again without leaving the old texture
        // and frame buffer allocated.
        destroyFrameBuffer();
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mFrameBufferTexture = ids[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFrameBufferTexture);
        // Null data allocates storage without uploading pixels; the draw fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // GLES 2.0 allows non-power-of-two textures only with clamp-to-edge wrapping and no
        // mipmaps, which these settings and the LINEAR min filter satisfy.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, ids, 0);
        mFrameBuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mFrameBufferTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public void setTextureTransformMatrix(float[] mtx) {
        mTextureTransform = mtx;
    }

    /**
     * Draws textureId into the frame buffer and returns the frame buffer's texture.
     */
    public int onDrawToTexture(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer) {
        GLES20.glUseProgram(mProgram);
        // Runs after glUseProgram so that onInitialized can set uniforms on this program.
        if (!mInitializedCalled) {
            mInitializedCalled = true;
            onInitialized();
        }
        // Queued writes run with this program current and before the draw that depends on them.
        runPendingOnDrawTasks();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffer);
        // The viewport size comes from onOutputSizeChanged, not from initGPUImageInputFrameBuffer;
        // the two are set separately, so a size change needs both calls.
        GLES20.glViewport(0, 0, mOutputWidth, mOutputHeight);
        vertexBuffer.position(0);
        // Two floats per vertex; position(0) above makes GL read from the start of the buffer
        // whatever earlier reads left.
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(mPositionLocation);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mTexCoordLocation, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mTexCoordLocation);
        GLES20.glUniformMatrix4fv(mTransformLocation, 1, false, mTextureTransform, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniform1i(mTextureLocation, 0);
        // Draws exactly four vertices, so each buffer must hold at least eight floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mTexCoordLocation);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The same texture id is returned every frame until the frame buffer is recreated.
        return mFrameBufferTexture;
    }

    /**
     * Frees the program and frame buffer. Makes no GL call when nothing was created.
     */
    public void destroy() {
        destroyFrameBuffer();
        // A second destroy skips glDeleteProgram and, with mFrameBuffer already 0, makes no GL
        // call at all.
        if (mInitialized) {
            GLES20.glDeleteProgram(mProgram);
            mProgram = 0;
            mInitialized = false;
            mInitializedCalled = false;
        }
    }

    protected void setFloat(final int location, final float floatValue) {
        // The value is captured now and applied to this program's uniform at the next draw.
        runOnDraw(() -> GLES20.glUniform1f(location, floatValue));
    }

    protected void setFloatVec2(final int location, final float[] arrayValue) {
        // The array is captured by reference, so its contents are read at draw time, not at this
        // call.
        runOnDraw(() -> GLES20.glUniform2fv(location, 1, arrayValue, 0));
    }

    protected void runOnDraw(Runnable task) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(task);
        }
    }

    private void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                // Tasks run while the lock is held, so a runOnDraw from another thread waits until
                // the queue is empty. A task that calls runOnDraw on this thread re-enters the
                // monitor, and its new task runs in the same pass.
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    private void destroyFrameBuffer() {
        if (mFrameBuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[] {mFrameBuffer}, 0);
            GLES20.glDeleteTextures(1, new int[] {mFrameBufferTexture}, 0);
            mFrameBuffer = 0;
            mFrameBufferTexture = 0;
        }
    }

    private static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Shaders may be deleted once attached; GL keeps them until the program is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
