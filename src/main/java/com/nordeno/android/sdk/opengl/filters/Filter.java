package com.nordeno.android.sdk.opengl.filters;

import android.opengl.GLES20;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.LogInternal;
import com.nordeno.android.sdk.opengl.Shader;
import com.nordeno.android.sdk.opengl.TextureFrameBuffer;

import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

/**
 * Base of every filter: one program made of a vertex and a fragment shader read from raw
 * resources. Without arguments it copies its input unchanged. The program is compiled in init(),
 * on the GL thread; GL work asked for from other threads is queued with runOnDraw and runs at the
 * start of the next onDraw.
 */
public class Filter {

    /**
     * The shared vertex shader: attribute aPosition (clip-space vec2), uniform flip, varyings
     * vTextureCoord (input, flipped when flip is negative) and vOverlayCoord (always upright).
     */
    public static final int VERTEX_SHADER = R.raw.vertex_shader;

    /**
     * Pass-through fragment shader of the no-argument filter.
     */
    private static final int FRAGMENT_SHADER = R.raw.default_fragment_shader;

    /**
     * Told when the filter needs a new frame or finished loading an image.
     */
    public interface RequestRenderListener {
        void onRequestRender();

        void onBitmapLoaded();
    }

    protected Shader mShader = new Shader();
    private final int mVertexShader;
    private final int mFragmentShader;
    private final Queue<Runnable> mRunOnDraw = new LinkedList<>();
    private RequestRenderListener mListener;
    volatile boolean mIsInitialized;
    volatile float mFlip = 1.0f;
    protected int mOutputWidth;
    protected int mOutputHeight;
    private int mPosition;
    private int mTexture;
    private int mFlipHandle;
    private int mResolution;

    public Filter() {
        this(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public Filter(int vertexShader, int fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * Compiles the program and looks up the handles, then lets the filter push its values. Runs
     * on the GL thread, again after every new context.
     */
    public void init() {
        onInit();
        mIsInitialized = true;
        onInitialized();
    }

    protected void onInit() {
        try {
            mShader.setProgram(mVertexShader, mFragmentShader);
        } catch (Exception e) {
            LogInternal.error("Filter " + getClass().getSimpleName() + ": " + e.getMessage());
        }
        mPosition = mShader.getHandle("aPosition");
        mTexture = mShader.getHandle("sTexture");
        mFlipHandle = mShader.getHandle("flip");
        mResolution = mShader.getHandle("resolution");
    }

    protected void onInitialized() {
    }

    /**
     * Marks the filter uninitialized and deletes its program.
     */
    public void destroy() {
        mIsInitialized = false;
        mShader.release();
        onDestroy();
    }

    protected void onDestroy() {
    }

    /**
     * @return the program id, 0 before init
     */
    public int getProgram() {
        return mShader.getProgram();
    }

    /**
     * Stores the output size; shaders read it as the "resolution" uniform.
     */
    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    /**
     * @param flip -1 flips the input vertically (bitmaps, uploaded top row first), 1 keeps it
     */
    public void setFlip(float flip) {
        mFlip = flip;
    }

    /**
     * @param listener told of render requests and loaded images; may be null
     */
    public void setRequestRenderListener(RequestRenderListener listener) {
        mListener = listener;
    }

    /**
     * Forwards a render request to the listener.
     */
    public void onRequestRender() {
        if (mListener != null) {
            mListener.onRequestRender();
        }
    }

    /**
     * Tells the listener that an image was loaded.
     */
    public void onBitmapLoaded() {
        if (mListener != null) {
            mListener.onBitmapLoaded();
        }
    }

    /**
     * Draws textureId through the filter into fbo, or into the current framebuffer (the screen)
     * when fbo is null. A textureId of -1 draws nothing but still runs the queued tasks.
     */
    public void onDraw(int textureId, FloatBuffer vertices, TextureFrameBuffer fbo) {
        if (fbo != null) {
            fbo.bind();
            fbo.bindTexture(0);
        }
        mShader.useProgram();
        runPendingOnDrawTasks();
        if (mIsInitialized && textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(mTexture, 0);
            GLES20.glUniform1f(mFlipHandle, mFlip);
            GLES20.glUniform2f(mResolution, mOutputWidth, mOutputHeight);
            GLES20.glEnableVertexAttribArray(mPosition);
            GLES20.glVertexAttribPointer(mPosition, 2, GLES20.GL_FLOAT, false, 0, vertices);
            onDrawArraysPre();
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(mPosition);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        if (fbo != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * Called with the input bound and before glDrawArrays, to bind extra textures and uniforms.
     */
    protected void onDrawArraysPre() {
    }

    void runPendingOnDrawTasks() {
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.poll().run();
            }
        }
    }

    /**
     * Queues a task for the GL thread; it runs at the start of the next onDraw.
     */
    protected void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    /**
     * Queues glUniform1f. Dropped before init: onInitialized pushes the stored values then.
     */
    protected void setFloat(final int location, final float value) {
        if (!mIsInitialized) {
            return;
        }
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, value);
            }
        });
    }
}
