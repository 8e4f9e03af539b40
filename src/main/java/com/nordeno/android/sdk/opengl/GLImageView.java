/*
 * Draws either a still image or frames arriving through a SurfaceTexture into a GLSurfaceView,
 * passing them through a replaceable Filter, and can record the filtered frames to a video file.
 * onSurfaceCreated compiles the shaders, and onSurfaceChanged sizes three framebuffers and creates
 * the SurfaceTexture on the external one. onFrameAvailable and the setters call requestRender.
 * Each onDrawFrame then runs the queued start tasks, latches the newest frame, draws, and runs the
 * queued end tasks. Work from other threads reaches GL through the runOnDraw and runOnDrawEnd
 * queues. While recording, encode draws the filtered frame a second time into the encoder's window
 * surface through a second EGL context, then makes the screen current again.
 */
package com.nordeno.android.sdk.opengl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.util.AttributeSet;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.LogInternal;
import com.nordeno.android.sdk.opengl.encoder.EglCore;
import com.nordeno.android.sdk.opengl.encoder.MediaAudioEncoder;
import com.nordeno.android.sdk.opengl.encoder.MediaEncoder;
import com.nordeno.android.sdk.opengl.encoder.MediaMuxerWrapper;
import com.nordeno.android.sdk.opengl.encoder.MediaVideoEncoder;
import com.nordeno.android.sdk.opengl.encoder.WindowSurface;
import com.nordeno.android.sdk.opengl.filters.Filter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GLImageView extends GLSurfaceView implements GLSurfaceView.Renderer, Filter.RequestRenderListener,
        SurfaceTexture.OnFrameAvailableListener {

    /**
     * RGBA with 8 bits per channel and no depth or stencil buffer, passed to setEGLConfigChooser
     * in init.
     */
    private static final int CONFIG_BITS_RED_SIZE = 8;
    private static final int CONFIG_BITS_GREEN_SIZE = 8;
    private static final int CONFIG_BITS_BLUE_SIZE = 8;
    private static final int CONFIG_BITS_ALPHA_SIZE = 8;
    private static final int CONFIG_BITS_DEPTH_SIZE = 0;
    private static final int CONFIG_BITS_STENCIL_SIZE = 0;
    /**
     * Cleared by onSurfaceCreated and set by destroy, so a second destroy call returns false and
     * does nothing.
     */
    protected boolean isDestroyed;
    private GLImageViewListener listener;
    /**
     * Clip-space x,y pairs in triangle-strip order: top-left, bottom-left, top-right,
     * bottom-right. Together they cover the whole viewport.
     */
    public static final float FULL_QUAD_COORDS[] = {
            -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f,
    };
    private Bitmap mBitmap;
    /**
     * Created on the GL thread by startRecording; mEGLCore and mCodecInput are created lazily in
     * encode on the first recorded frame and freed by releaseEncodeSurface.
     */
    private MediaMuxerWrapper mMuxer;
    private MediaVideoEncoder mVideoEncoder;
    private MediaAudioEncoder mAudioEncoder;
    private EglCore mEGLCore;
    private WindowSurface mCodecInput;
    /**
     * When true, draw goes through encode using the SurfaceTexture frame; otherwise it draws the
     * still-image texture.
     */
    boolean video;
    private String fileSource;
    private MediaEncoder.MediaEncoderListener mMediaEncoderListener;
    private boolean mIsRecording = false;
    /**
     * Both queues are drained on the GL thread: mRunOnDraw before the frame is latched,
     * mRunOnDrawEnd after drawing. Each is guarded by its own monitor.
     */
    private final Queue<Runnable> mRunOnDrawEnd = new LinkedList<>();
    private final Queue<Runnable> mRunOnDraw = new LinkedList<>();
    protected Filter mFilter = new Filter();
    /**
     * 1 for video and -1 for still images; reapplied to every new filter in updateFilter.
     */
    private float mFlip = 1.0f;
    protected SurfaceTexture mSurfaceTexture;
    protected int mWidth;
    protected int mHeight;
    /**
     * Screen EGL handles captured by initEncode so that encode can make the screen surface current
     * again after drawing into the encoder surface.
     */
    private EGL10 mEGL;
    private EGLDisplay mEGLDisplay;
    private EGLContext mEGLContext;
    private EGLSurface mEGLScreenSurface;

    /**
     * -1 means no image texture is uploaded; set by the setImage tasks and cleared by
     * resetTexture.
     */
    private int textureId = -1;
    Shader mOffscreenShader = new Shader();
    Shader mCopyShader = new Shader();

    /**
     * mFboExternal holds the OES texture the SurfaceTexture writes into. mFboOffscreen receives
     * the oriented frame, and mFboOffscreenFilter receives the filtered frame while recording.
     */
    final TextureFrameBuffer mFboExternal = new TextureFrameBuffer();
    final TextureFrameBuffer mFboOffscreen = new TextureFrameBuffer();
    final TextureFrameBuffer mFboOffscreenFilter = new TextureFrameBuffer();
    /**
     * mTransformM is refreshed from the SurfaceTexture each frame; mOrientationM and mRatio are
     * set in onSurfaceChanged.
     */
    float[] mTransformM = new float[16];
    float[] mOrientationM = new float[16];
    float[] mRatio = new float[2];

    /**
     * Locations looked up in onSurfaceCreated; aPosition comes from the offscreen program and is
     * also passed to renderQuad when the copy program is active.
     */
    int uTransformM;
    int uOrientationM;
    int aPosition;
    int sTextureOES;
    int sTextureCopy;
    int uRatioV;

    /**
     * Set by stopRecord and cleared by onSurfaceChanged; while it is set, onDrawFrame stops
     * latching new frames and draw reuses the last one.
     */
    boolean pauseDrawing = false;

    public GLImageView(Context context) {
        super(context);
        init();
    }

    public GLImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Must run on the GL thread while GLSurfaceView's context and surface are current. encode
     * calls it on every frame while mEGLCore is still null.
     */
    public void initEncode() {
        mEGL = (EGL10) EGLContext.getEGL();
        mEGLDisplay = mEGL.eglGetCurrentDisplay();
        mEGLContext = mEGL.eglGetCurrentContext();
        mEGLScreenSurface = mEGL.eglGetCurrentSurface(EGL10.EGL_DRAW);
    }

    protected void init() {
        // 8 floats of 4 bytes each in a direct, native-order buffer, as glVertexAttribPointer
        // needs for client-side arrays; flip sets the limit to 8.
        mFullQuadVertices = ByteBuffer.allocateDirect(4 * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mFullQuadVertices.put(FULL_QUAD_COORDS).flip().position(0);

        setEGLContextClientVersion(2);
        setEGLConfigChooser(CONFIG_BITS_RED_SIZE, CONFIG_BITS_GREEN_SIZE,
                CONFIG_BITS_BLUE_SIZE, CONFIG_BITS_ALPHA_SIZE,
                CONFIG_BITS_DEPTH_SIZE, CONFIG_BITS_STENCIL_SIZE);
        getHolder().setFormat(PixelFormat.RGB_888);
        setRenderer(this);
        // Frames are drawn only after requestRender, which onFrameAvailable, the filter callbacks,
        // setImage and getFrameBitmap trigger.
        setRenderMode(RENDERMODE_WHEN_DIRTY);

    }

    public void setVideo(boolean isVideo) {
        video = isVideo;
        mFlip = 1.0f;
        mFilter.setFlip(mFlip);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the GL thread whenever a new EGL context is created. Shader failures are only
        // printed, which leaves the handles at their earlier values.
        isDestroyed = false;
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
        GLES20.glDisable(GL10.GL_DEPTH_TEST);
        mFilter.init();

        try {
            mOffscreenShader.setProgram(R.raw.vshader, R.raw.fshader);
            uTransformM = mOffscreenShader.getHandle("uTransformM");
            uOrientationM = mOffscreenShader.getHandle("uOrientationM");
            aPosition = mOffscreenShader.getHandle("aPosition");
            sTextureOES = mOffscreenShader.getHandle("sTextureOES");
            uRatioV = mOffscreenShader.getHandle("ratios");

            mCopyShader.setProgram(R.raw.vshader_copy_default, R.raw.fshader_default);
            sTextureCopy = mCopyShader.getHandle("sTexture");

        } catch (Exception e) {
            e.printStackTrace();
        }

        mFboExternal.reset();
        mFboOffscreen.reset();
        mFboOffscreenFilter.reset();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        pauseDrawing = false;
        // Rebuilds only when there is no SurfaceTexture yet or the width changed. For example,
        // 1080x1920 to 1920x1080 rebuilds, but 1080x1920 to 1080x1700 only notifies the listener.
        if (mSurfaceTexture == null || mWidth != width) {
            mWidth = width;
            mHeight = height;
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT);
            GLES20.glViewport(0, 0, mWidth, mHeight);
            GLES20.glUseProgram(mFilter.getProgram());
            mFilter.onOutputSizeChanged(mWidth, mHeight);
            if (fileSource != null) requestRender();

            // Each framebuffer is re-initialised only when its size differs; the external one is
            // built with the true flag because its texture backs the SurfaceTexture below.
            if (mFboOffscreen.getWidth() != width || mFboOffscreen.getHeight() != height) {
                mFboOffscreen.init(width, height, 1, false);
            }

            if (mFboOffscreenFilter.getWidth() != width || mFboOffscreenFilter.getHeight() != height) {
                mFboOffscreenFilter.init(width, height, 1, false);
            }

            if (mFboExternal.getWidth() != width || mFboExternal.getHeight() != height) {
                mFboExternal.init(width, height, 1, true);
            }

            // The old SurfaceTexture is released after its replacement is installed; producers
            // must fetch the new one through getSurfaceTexture, and the listener learns of the
            // change through onSurfaceChanged.
            SurfaceTexture oldSurfaceTexture = mSurfaceTexture;
            mSurfaceTexture = new SurfaceTexture(mFboExternal.getTexture(0));
            mSurfaceTexture.setOnFrameAvailableListener(this);
            if (oldSurfaceTexture != null) {
                oldSurfaceTexture.release();
            }

            // Rotates 90 degrees about z on each rebuild; fixRotationVideo replaces it with no
            // rotation until the next rebuild.
            Matrix.setRotateM(mOrientationM, 0, 90f, 0, 0, 1);
            mRatio[0] = mRatio[1] = 1.0f;

            if (listener != null) {
                listener.onSurfaceChanged();
            }

        } else if (listener != null) {
            listener.onSurfaceChanged();
        }
    }

    public void fixRotationVideo() {
        Matrix.setRotateM(mOrientationM, 0, 0, 0, 0, 1);
    }

    /**
     * Recycles the current bitmap, which may be the one passed to setImage(Bitmap). It then stops
     * any recording or frees the encoder surfaces, drops the listener and destroys the filter.
     * Returns true only when it did this work.
     */
    public boolean destroy() {
        boolean toReturn = false;
        if (!isDestroyed) {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }

            if (mIsRecording) {
                stopRecord();
            } else {
                releaseEncodeSurface();
            }

            listener = null;
            toReturn = true;
            isDestroyed = true;
            mFilter.destroy();
        }
        return toReturn;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        destroy();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The order matters: start tasks may swap the filter or upload a texture before drawing,
        // and end tasks such as pixel reads and stopping a recording see the finished frame.
        GLES20.glClear(GL10.GL_COLOR_BUFFER_BIT);

        runOnDraw();

        if (!pauseDrawing) {
            // updateTexImage latches the newest producer frame into the OES texture and must run
            // on this GL thread.
            synchronized (this) {
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.updateTexImage();
                    mSurfaceTexture.getTransformMatrix(mTransformM);
                }
            }
        }
        draw();
        runOnDrawEnd();
    }

    protected void draw() {
        if (video) {
            encode();
        } else {
            drawFilter(textureId, null);
        }
    }

    /**
     * drawTexture renders to the screen in both cases; while recording it also leaves the filtered
     * frame in mFboOffscreenFilter. The recording branch creates a recordable EglCore sharing the
     * current context, wraps the encoder's input surface, copies the filtered texture into it, and
     * submits the frame with swapBuffers. The shared context is what makes the texture visible
     * there.
     */
    public void encode() {

        drawTexture(!mIsRecording);

        if (mEGLCore == null) {
            initEncode();
        }

        if (mIsRecording) {
            if (mCodecInput == null) {
                mEGLCore = new EglCore(EGL14.eglGetCurrentContext(), EglCore.FLAG_RECORDABLE);
                mCodecInput = new WindowSurface(mEGLCore, mVideoEncoder.getSurface(), false);
            }
            mCodecInput.makeCurrent();
            drawOnVideoSurface();
            mCodecInput.swapBuffers();
            mVideoEncoder.frameAvailableSoon();
        }
        // Makes the screen surface and context current again, so that later GL calls and
        // GLSurfaceView's buffer swap target the view rather than the encoder surface.
        mEGL.eglMakeCurrent(mEGLDisplay,mEGLScreenSurface, mEGLScreenSurface,mEGLContext);
    }

    private void drawOnVideoSurface() {
        mCopyShader.useProgram();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboOffscreenFilter.getTexture(0));
        GLES20.glUniform1i(sTextureCopy, 0);
        renderQuad(aPosition, mFullQuadVertices);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }



    /**
     * Pass 1 samples the OES texture with the transform, orientation and ratio into mFboOffscreen.
     * Pass 2 filters it, either straight to the screen or into mFboOffscreenFilter, and then
     * copies it to the screen.
     */
    protected void drawTexture(boolean toScreen) {
        mFboOffscreen.bind();
        mFboOffscreen.bindTexture(0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        mOffscreenShader.useProgram();
        GLES20.glUniformMatrix4fv(uTransformM, 1, false, mTransformM, 0);
        GLES20.glUniformMatrix4fv(uOrientationM, 1, false, mOrientationM, 0);
        GLES20.glUniform2fv(uRatioV, 1, mRatio, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mFboExternal.getTexture(0));
        GLES20.glUniform1i(sTextureOES, 0);
        renderQuad(aPosition, mFullQuadVertices);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        // Rebinds the default framebuffer so the following draw goes to the current window
        // surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        if (toScreen) {
            drawFilter(mFboOffscreen.getTexture(0), null);
        } else {
            // The filter runs only once per frame; the screen and the encoder both copy its output
            // texture.
            drawFilter(mFboOffscreen.getTexture(0), mFboOffscreenFilter);
            mCopyShader.useProgram();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mFboOffscreenFilter.getTexture(0));
            GLES20.glUniform1i(sTextureCopy, 0);
            renderQuad(aPosition, mFullQuadVertices);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        }
    }

    protected FloatBuffer mFullQuadVertices;

    /**
     * Four strip vertices make two triangles covering the viewport; the attribute stays enabled
     * only for this draw.
     */
    public void renderQuad(int aPosition, FloatBuffer vertices) {
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, vertices);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
    }

    public void drawFilter(int textureID, TextureFrameBuffer fbo) {
        mFilter.onDraw(textureID, mFullQuadVertices, fbo);
    }

    /**
     * Safe from any thread; the task runs at the start of the next onDrawFrame, and this method
     * does not request a render itself.
     */
    public void runOnDraw(final Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.add(runnable);
        }
    }

    public void runOnDrawEnd(final Runnable runnable) {
        synchronized (mRunOnDrawEnd) {
            mRunOnDrawEnd.add(runnable);
        }
    }

    /**
     * The lock is held while tasks run, so a task that enqueues into the same queue re-enters the
     * monitor and its new task runs in the same drain; other threads block until the drain
     * finishes.
     */
    public void runAll(Queue<Runnable> queue) {
        synchronized (queue) {
            while (!queue.isEmpty()) {
                queue.poll().run();
            }
        }
    }

    protected void runOnDraw() {
        runAll(mRunOnDraw);
    }

    protected void runOnDrawEnd() {
        runAll(mRunOnDrawEnd);
    }

    /**
     * Replaces the filter only when the class differs, so a new instance of the current filter
     * class is ignored; updateFilter always replaces.
     */
    public void setFilter(final Filter filter) {
        if (filter.getClass() != this.mFilter.getClass()) {
            updateFilter(filter);
        }
    }

    /**
     * The swap is deferred to the GL thread because destroy, init and glUseProgram need the GL
     * context; the new filter gets the render listener, the current flip and the output size.
     */
    public void updateFilter(final Filter filter) {
        runOnDraw(
                new Runnable() {
                    @Override
                    public void run() {
                        final Filter oldFilter = mFilter;
                        mFilter = filter;
                        if (oldFilter != null) {
                            oldFilter.destroy();
                        }

                        mFilter.setRequestRenderListener(GLImageView.this);
                        mFilter.init();
                        mFilter.setFlip(mFlip);
                        GLES20.glUseProgram(mFilter.getProgram());
                        mFilter.onOutputSizeChanged(mWidth, mHeight);
                    }
                });
    }

    /**
     * Clears the bitmap so the queued task decodes the file again. resetTexture queues the old
     * texture's deletion ahead of the upload task.
     */
    public void setImage(String filePath) {
        mBitmap = null;
        resetTexture();
        fileSource = filePath;
        mFlip = -1.0f;
        mFilter.setFlip(mFlip);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glEnable(GL10.GL_TEXTURE_COORD_ARRAY);

        runOnDraw(new Runnable() {
            public void run() {
                // If setImage runs twice before a frame, the second call finds textureId still -1
                // and queues no delete. The first upload task then decodes the latest fileSource,
                // and the second task skips.
                if (textureId == -1) {
                    if (mBitmap == null || mBitmap.isRecycled()) {
                        mBitmap = BitmapFactory.decodeFile(fileSource);
                    }
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    textureId = OpenGlUtils.loadTexture(mBitmap, -1, false);
                    GLImageView.this.requestRender();

                }
            }
        });
        requestRender();
    }

    /**
     * The bitmap is kept and later recycled by destroy. Queued tasks read mBitmap when they run,
     * so the most recent bitmap is the one uploaded.
     */
    public void setImage(Bitmap bmp) {
        resetTexture();
        mBitmap = bmp;
        mFlip = -1.0f;
        mFilter.setFlip(mFlip);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glEnable(GL10.GL_TEXTURE_COORD_ARRAY);

        runOnDraw(new Runnable() {
            public void run() {
                if (textureId == -1) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    textureId = OpenGlUtils.loadTexture(mBitmap, -1, false);
                    GLImageView.this.requestRender();
                }
            }
        });
        requestRender();
    }

    /**
     * Sets textureId back to -1; a texture already uploaded is deleted on the GL thread.
     */
    private void resetTexture() {
        // The old id is captured in a final local because the field is cleared now, before the GL
        // thread runs the delete.
        final int oldTextureId = textureId;
        textureId = -1;
        if (oldTextureId != -1) {
            runOnDraw(new Runnable() {
                public void run() {
                    GLES20.glDeleteTextures(1, new int[]{oldTextureId}, 0);
                }
            });
        }
    }

    @Override
    public void onRequestRender() {
        requestRender();
    }

    @Override
    public void onBitmapLoaded() {
        requestRender();
    }

    /**
     * Reads the framebuffer at the end of the next frame, using the measured size from the time of
     * the call. glReadPixels returns RGBA bytes starting from the bottom row, and these are copied
     * unchanged into an ARGB_8888 bitmap. The id is passed through to the listener so callers can
     * match results.
     */
    public void getFrameBitmap(int id) {
        final int width = this.getMeasuredWidth();
        final int height = this.getMeasuredHeight();
        this.runOnDrawEnd(new Runnable() {

            @Override
            public void run() {
                // One int holds one RGBA pixel; 1080x1920 needs 2,073,600 ints, about 8.3 MB.
                IntBuffer buf = IntBuffer.allocate(width * height);

                long start = System.currentTimeMillis();
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE, buf);
                LogInternal
                        .debug("glReadPixel +" + (System.currentTimeMillis() - start));

                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(IntBuffer.wrap(buf.array()));

                onBitmapReady(bmp, id);

            }
        });
        requestRender();
    }

    /**
     * Called on the GL thread; after destroy the listener is null and the bitmap is dropped.
     */
    public void onBitmapReady(Bitmap bitmap, int id) {
        if (listener != null) {
            listener.onBitmapReady(bitmap, id);
        }
    }

    public void setGLImageViewListener(GLImageViewListener listener) {
        this.listener = listener;
    }

    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    /**
     * May arrive on another thread; requestRender can be called from any thread and schedules
     * onDrawFrame.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        requestRender();
    }

    public boolean isRecordingVideo() {
        return mIsRecording;
    }

    /**
     * While mSurfaceTexture is null, onDrawFrame skips latching, and the next onSurfaceChanged
     * creates a new one.
     */
    public void releaseTexture() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    interface GLImageViewListener {
        void onBitmapReady(Bitmap bmp, int id);

        void onSurfaceChanged();
    }

    /**
     * The listener is stored at once, but the encoders are built on the GL thread at the next
     * frame, and the task does nothing if a recording is already running. The size is scaled and
     * truncated, so 1080x1920 with a factor of 0.5 gives 540x960. On IOException, mIsRecording
     * stays false.
     */
    public void startRecording(final String outputPath, final int width, final int height,
                               final boolean audio, final MediaEncoder.MediaEncoderListener listenerEncodeVideo) {
        mMediaEncoderListener = listenerEncodeVideo;
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                if (!mIsRecording) {
                    try {
                        mMuxer = new MediaMuxerWrapper(outputPath);
                        mVideoEncoder = new MediaVideoEncoder(mMuxer, mMediaEncoderListener,
                                (int) (width * SDKApplication.getDestinationVideoResolutionFactor()),
                                (int) (height * SDKApplication.getDestinationVideoResolutionFactor()));
                        if (audio) {
                            mAudioEncoder = new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
                        }
                        mMuxer.prepare();
                        mMuxer.startRecording();
                        mIsRecording = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Queued to the end of the next frame so that frame is still encoded; it waits until something
     * requests a render.
     */
    public void stopRecording() {
        this.runOnDrawEnd(new Runnable() {

            @Override
            public void run() {
                stopRecord();
            }
        });
    }

    /**
     * Sets pauseDrawing, so frames stop being latched after recording ends until onSurfaceChanged
     * clears it.
     */
    private void stopRecord() {
        if (mIsRecording) {
            mMuxer.stopRecording();
            pauseDrawing = true;
            mIsRecording = false;
            releaseEncodeSurface();
        }
    }

    /**
     * Both objects are nulled so that the next recording recreates them lazily in encode.
     */
    private void releaseEncodeSurface() {
        if (mEGLCore != null) {
            mEGLCore.makeNothingCurrent();
            mEGLCore.release();
            mEGLCore = null;
        }

        if (mCodecInput != null) {
            mCodecInput.release();
            mCodecInput = null;
        }
    }
}
