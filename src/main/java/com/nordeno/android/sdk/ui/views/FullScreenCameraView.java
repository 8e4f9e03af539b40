/*
 * Full-screen camera view that turns the inherited camera preview into three kinds of content: a
 * still picture, a video clip, and a short looping burst the code calls a GIF, which is encoded
 * with FFmpegUtils.encodeMp4. Frames arrive either as bitmaps through onBitmapReady or as raw
 * preview bytes through onPreviewFrame, and SDKApplication.supportsNewCamera() picks between these
 * two paths throughout. Disk writes run on a single-thread executor, so saved burst frames and the
 * final encode happen in the order they were submitted. Finished content is reported through
 * listener.onContentReady; after pictures, bursts and legacy videos the preview is then destroyed,
 * and onResume recreates the executor and texture and shows the camera again.
 */
package com.nordeno.android.sdk.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.CameraHelper;
import com.nordeno.android.sdk.helpers.CustomFFMPEGResponseHandler;
import com.nordeno.android.sdk.helpers.FFmpegUtils;
import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.ImagesHelper;
import com.nordeno.android.sdk.helpers.LogInternal;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.helpers.VideoHelper;
import com.nordeno.android.sdk.interfaces.ICameraPreview;
import com.nordeno.android.sdk.models.Frame;
import com.nordeno.android.sdk.opengl.encoder.MediaEncoder;
import com.nordeno.android.sdk.opengl.filters.Filter;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as its own legacy preview callback, its own MediaRecorder info listener for the legacy
 * recorder, and its own MediaEncoder listener for the new recorder, so all capture events come
 * back to this one object.
 */
public class FullScreenCameraView extends CameraBaseView implements Camera.PreviewCallback, MediaRecorder.OnInfoListener, MediaEncoder.MediaEncoderListener {

    /**
     * Prefix passed to File.createTempFile for each recorded clip.
     */
    public static final String VIDEO_PREFIX = "video";
    /**
     * printf pattern for burst frame files; the same pattern, joined to the temp directory, is
     * handed to FFmpeg as the input image sequence, so frame numbers must stay contiguous from 0.
     */
    private static final String TMP_FILE_FORMAT = "compose-burst-%d.jpg";
    /**
     * Milliseconds the progress-bar animation waits before starting on the legacy recorder.
     */
    private static final long MEDIA_RECORDER_DELAY = 1000;
    /**
     * Milliseconds to wait before grabbing the first video frame on the legacy camera.
     */
    private static final long MEDIA_FRAME_DELAY = 900;
    /**
     * Output path of the current video or picture; set by startCaptureVideo and by
     * TakePictureTask, and read when reporting onContentReady.
     */
    private String currentFile;
    /**
     * Rotation in degrees from getPictureRotation, captured when a shot starts and used later to
     * rotate legacy pictures and landscape thumbnails.
     */
    private int imageRotation;
    private ExecutorService mExecutorService;

    private LinearLayout mClipsLayout;
    private LinearLayout mClipsLayoutLandscape;
    private View mFakeClipView;
    private View mFakeClipViewLandscape;

    private ScaleAnimation mRecordAnimation;
    private ScaleAnimation mRecordAnimationLandscape;

    private View mBlinkingView;

    /**
     * Count of burst frames accepted so far; it also serves as the next frame file number.
     */
    private int gifFrame = 0;
    private boolean landscapeWhenShooting;
    private boolean processingGIF;

    /**
     * Time of the last burst frame request; 0 means no new-camera burst is running, which is what
     * stops onDrawFrame from requesting frames.
     */
    private long currentTimeGif;

    private TextView textFPS;

    public FullScreenCameraView(Context context) {
        super(context);
    }

    public FullScreenCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullScreenCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initialize() {

        // Inflates the layout into this view, so every findViewById below depends on ids defined
        // in that layout.
        inflate(getContext(), R.layout.nordeno_view_full_screen_camera, this);

        mBlinkingView = findViewById(R.id.nordeno_blinking_view);

        // We won't use executor service in the preview
        if (!isInEditMode())
            mExecutorService = Executors.newSingleThreadExecutor();

        mClipsLayout = (LinearLayout) findViewById(R.id.nordeno_layout_clips);
        // The weight sum equals the maximum video size, and the fake clip view gets the same
        // weight, so while recording it spans the whole bar.
        mClipsLayout.setWeightSum(SDKApplication.getVideoMaxSize());
        mClipsLayout.setAlpha(0);

        mClipsLayoutLandscape = (LinearLayout) findViewById(R.id.nordeno_layout_clips_landscape);
        mClipsLayoutLandscape.setWeightSum(SDKApplication.getVideoMaxSize());
        mClipsLayoutLandscape.setAlpha(0);

        textFPS = (TextView) findViewById(R.id.nordeno_fps);

        textFPS.setVisibility(SDKApplication.DEBUG ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initialized() {
        // The fake clip views read getContext() and SDKApplication settings, so they are built
        // here rather than during inflation.
        initializeFakeClipView();
    }

    public void onResume() {
        // A fresh executor is needed because onPause calls shutdownNow, after which the old one
        // rejects new tasks.
        mExecutorService = Executors.newSingleThreadExecutor();
        mCameraPreview.recreateTexture();
        // Clears any recording flag left set by the last clip so startCaptureVideo accepts a new
        // one.
        capturingVideo = false;
        showCamera();
    }

    public void onPause() {
        // Zeroing the timestamp stops onDrawFrame from requesting more burst frames.
        currentTimeGif = 0;
        // shutdownNow interrupts the running task and drops queued frame saves and any queued
        // encode start.
        mExecutorService.shutdownNow();
        listener.onProcessFinished();
        hideCamera();
    }

    public void capturePicture(boolean landscapeWhenShooting) {
        this.landscapeWhenShooting = landscapeWhenShooting;
        takePicture();
    }

    public void captureGif(boolean landscapeWhenShooting) {
        this.landscapeWhenShooting = landscapeWhenShooting;
        if (mCameraPreview.getCamera() != null) {

            // Rotation is captured once at the start so every frame of the burst uses the same
            // value.
            imageRotation = getPictureRotation();
            listener.onRecordGifStart();

            gifFrame = 0;

            // Removes the previous thumbnail so a stale file is not shown for this burst.
            new File(FilesHelper.getThumbFrame()).delete();

            if (SDKApplication.supportsNewCamera()) {
                // Starting the timer and requesting the first bitmap here kicks off the new-camera
                // loop; onDrawFrame requests later frames only once gifFrame is above 0.
                currentTimeGif = System.currentTimeMillis();
                mCameraPreview.getFrameBitmap(ICameraPreview.GIF);
            } else {
                // On the legacy camera, frames come through onPreviewFrame, which throttles them
                // by the interval.
                setPreviewCallback(this);
            }
        }
    }

    private void stopRecordingGif() {

        // Freezes the preview while FFmpeg encodes, so the last image stays on screen.
        mCameraPreview.pauseDrawing(true);

        listener.onRecordGifStop();
        final String inFiles = FilesHelper.getTmpDirectory() + "/" + TMP_FILE_FORMAT;
        final String fileName = FilesHelper.getTempVideoFile();
        // Frames were sampled once per interval, so playback at this rate keeps real-time speed;
        // for example, an interval of 200 ms gives 1000 / 200 = 5 fps.
        final float fps = 1000f / SDKApplication.getInterval();
        // Stays true until onFinish, which keeps onPreviewStarted from hiding the loading state
        // too early.
        processingGIF = true;

        FFmpegUtils.encodeMp4(getContext(), inFiles, fileName, fps, getCameraRotation(), needsFlip(),
                new CustomFFMPEGResponseHandler() {

                    @Override
                    public void onSuccess(String message) {
                        super.onSuccess(message);

                        // Each callback checks getContext() before using the listener or preview,
                        // since the view may be gone by the time FFmpeg finishes.
                        if (getContext() != null) {
                            listener.onContentReady(fileName, Frame.ClipType.GIF);
                            mCameraPreview.setVisibility(GONE);
                            mCameraPreview.onDestroy();
                        }
                    }

                    @Override
                    public void onFailure(String message) {
                        super.onFailure(message);
                        if (getContext() != null)
                            listener.onError(message);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();

                        // Cleared in onFinish rather than in onSuccess or onFailure, so it is
                        // reset on either outcome.
                        processingGIF = false;

                        if (getContext() != null) {
                            listener.onProcessFinished();
                        }
                    }
                });
    }

    /**
     * Bitmap variant used by the new-camera path, where the bitmap comes from onBitmapReady.
     */
    private void processGifFrame(final Bitmap bmp) {
        processGifFrame(bmp, null, null);
    }

    /**
     * Byte variant used by the legacy path, where raw preview data is saved through CameraHelper.
     */
    private void processGifFrame(final byte[] bytes, final Camera camera) {
        processGifFrame(null, bytes, camera);
    }

    @Override public void onDrawFrame(final float fps) {
        super.onDrawFrame(fps);

        // The FPS label shows only in debug builds; the update goes through runOnUiThread so the
        // TextView is only touched on the UI thread, which requires the context to be an Activity.
        if (SDKApplication.DEBUG) {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textFPS.setText(String.valueOf((int) fps));
                }
            });
        }

        // Requests the next burst bitmap once 90% of the interval has passed, so frame latency
        // does not stretch the spacing; with a 200 ms interval the threshold is 180 ms. gifFrame >
        // 0 keeps this from racing the first request made in captureGif.
        if (currentTimeGif != 0 && gifFrame > 0 && System.currentTimeMillis() - currentTimeGif >= SDKApplication.getInterval() * 0.9) {
            currentTimeGif = System.currentTimeMillis();
            mCameraPreview.getFrameBitmap(ICameraPreview.GIF);
        }
    }

    private void processGifFrame(final Bitmap bmp, final byte[] bytes, final Camera camera) {
        // Frames that arrive after the preview is destroyed are ignored.
        if (!mCameraPreview.isDestroyed()) {
            // Once the burst count is reached, the frame that arrives next is not saved and
            // instead triggers the encode.
            if (gifFrame >= SDKApplication.getBurstFrames()) {

                currentTimeGif = 0;

                listener.onProcessStarted();

                // Because the executor has a single thread, this task runs only after every queued
                // frame save, so FFmpeg sees all frame files.
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (getContext() != null) {
                            ((Activity) getContext()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onThumbReady();
                                }
                            });
                        }
                        stopRecordingGif();
                    }
                });

                listener.onThumbReady();

                // Stops legacy byte callbacks and the preview so no more frames enter the burst.
                removePreviewCallback();
                mCameraPreview.getCamera().stopPreview();

            } else {
                // Copies the counter into a final local because gifFrame keeps changing before the
                // background task runs.
                final int frameN = gifFrame;
                Runnable saveFrameTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!mCameraPreview.isDestroyed()) {
                                File baseDirectory = FilesHelper.getTmpDirectory();
                                if (!baseDirectory.exists()) {
                                    //noinspection ResultOfMethodCallIgnored
                                    baseDirectory.mkdir();
                                }

                                if (bmp != null) {
                                    File frameFile = new File(baseDirectory, String.format(Locale.US, TMP_FILE_FORMAT, frameN));
                                    // Frames are halved in each dimension before saving, for
                                    // example 1080x1920 becomes 540x960.
                                    Bitmap bmpSave = Bitmap.createScaledBitmap(bmp, bmp.getWidth() / 2, bmp.getHeight() / 2, true);

                                    if (frameN == 0) {
                                        // The first frame also becomes the thumbnail and the video
                                        // first-frame image.
                                        createThumbnailsAsync(bmpSave, true);
                                    }

                                    // Landscape frames are turned 270 degrees; the two flags swap
                                    // depending on orientation.
                                    bmpSave = ImagesHelper.rotateBitmap(bmpSave,
                                            landscapeWhenShooting ? 270f : 0,
                                            landscapeWhenShooting, !landscapeWhenShooting);

                                    ImagesHelper.saveBitmap(bmpSave, frameFile, Bitmap.CompressFormat.JPEG, 100);

                                    // Mirrors frames to build a forward-then-backward loop: with 5
                                    // burst frames, frame 0 is copied to 8, 1 to 7, 2 to 6 and 3
                                    // to 5, while frame 4 is the turning point and is not copied,
                                    // giving files 0 to 8.
                                    if (frameN < SDKApplication.getBurstFrames() - 1) {
                                        File frameOutFile = new File(baseDirectory, String.format(Locale.US, TMP_FILE_FORMAT, SDKApplication.getBurstFrames() * 2 - 2 - frameN));
                                        FilesHelper.copyFile(frameFile.getAbsolutePath(), frameOutFile.getAbsolutePath());
                                    }
                                    bmpSave.recycle();

                                    bmp.recycle();
                                } else {

                                    if (frameN == 0) {
                                        // On the legacy path the thumbnail comes from a separate
                                        // bitmap request, since only raw bytes are at hand here.
                                        mCameraPreview.getFrameBitmap(ICameraPreview.THUMBNAIL);
                                    }

                                    File frameFile = new File(baseDirectory, String.format(Locale.US, TMP_FILE_FORMAT, frameN));
                                    CameraHelper.saveCameraFrame(camera, bytes, frameFile);
                                    if (frameN < SDKApplication.getBurstFrames() - 1) {
                                        File frameOutFile = new File(baseDirectory, String.format(Locale.US, TMP_FILE_FORMAT, SDKApplication.getBurstFrames() * 2 - 2 - frameN));
                                        FilesHelper.copyFile(frameFile.getAbsolutePath(), frameOutFile.getAbsolutePath());
                                    }
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };

                mExecutorService.execute(saveFrameTask);

                // The counter is advanced on the calling thread right after queuing the save, so
                // the next callback gets the next file number.
                gifFrame++;
                blink();
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // If legacy camera, we can safely compare currentTime
        if (gifFrame == 0 || System.currentTimeMillis() - currentTimeGif >= SDKApplication.getInterval()) {
            currentTimeGif = System.currentTimeMillis();
            processGifFrame(bytes, camera);
        }
    }

    /**
     * Flashes the overlay view on the UI thread as visual feedback for each captured frame or
     * shot.
     */
    private void blink() {
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            public void run() {
                Animation blink = AnimationUtils.loadAnimation(getContext(), R.anim.nordeno_animation_blink);
                mBlinkingView.setVisibility(View.VISIBLE);
                mBlinkingView.startAnimation(blink);
            }
        });
    }

    private void onError(String message) {
        listener.onError(message);
    }

    public void startCaptureVideo(boolean landscapeWhenShooting) {
        // Repeated calls while a recording is running are ignored.
        if (!capturingVideo) {
            File outVideoFile;
            this.landscapeWhenShooting = landscapeWhenShooting;

            // Delete first frame of the video if it exists
            new File(FilesHelper.getFirstFrameVideo()).delete();

            try {
                // A unique temp name prevents clashes between clips; if it cannot be created, the
                // error is reported and nothing starts.
                outVideoFile = File.createTempFile(VIDEO_PREFIX, ".mp4", FilesHelper.getTmpDirectory());
            } catch (IOException e) {
                onError(e.getLocalizedMessage());
                return;
            }

            imageRotation = getPictureRotation();

            if (SDKApplication.supportsNewCamera()) {
                // The new recorder encodes at screen size and reports back through this object's
                // MediaEncoderListener methods.
                mCameraPreview.startRecording(outVideoFile.getAbsolutePath(),
                        ResourcesHelper.getScreenSize().x, ResourcesHelper.getScreenSize().y, this);
            } else {
                // Legacy camera
                try {
                    // The maximum size is passed to the legacy recorder, whose max-duration info
                    // event ends the clip through onInfo.
                    mCameraPreview.initRecorder(outVideoFile, SDKApplication.getVideoMaxSize());
                    mCameraPreview.getMediaRecorder().setOnInfoListener(this);
                } catch (IOException e) {
                    onError(e.getLocalizedMessage());
                    return;
                }

                try {
                    mCameraPreview.getMediaRecorder().start();
                } catch (IllegalStateException e) {
                    LogInternal.error("ERROR " + e);
                    // If start fails, the recorder is released and capturingVideo stays false, so
                    // a later call can retry.
                    mCameraPreview.releaseRecorder();
                    onError(e.getLocalizedMessage());
                    return;
                }
            }

            // Grab the first frame, after a delay on the legacy camera
            mCameraPreview.getView().postDelayed(new Runnable() {
                public void run() {
                    if (getContext() != null) {
                        blink();
                        mCameraPreview.getFrameBitmap(ICameraPreview.THUMBNAIL);
                    }
                }
            }, SDKApplication.supportsNewCamera() ? 0 : MEDIA_FRAME_DELAY);

            // Set only after recording has started, since every failure above returns before this
            // point.
            capturingVideo = true;
            currentFile = outVideoFile.getAbsolutePath();
            listener.onRecordVideoStart();
            // Adds the full-width progress views and starts their scale animations, which fill the
            // bar over the maximum clip duration.
            mClipsLayout.addView(mFakeClipView);
            mClipsLayoutLandscape.addView(mFakeClipViewLandscape);
            mFakeClipView.startAnimation(mRecordAnimation);
            mFakeClipViewLandscape.startAnimation(mRecordAnimationLandscape);
        }
    }

    /**
     * Returns true only when the recorder stopped cleanly; on the new camera that is assumed once
     * stopRecording returns.
     */
    public boolean cancelCaptureVideo() {
        boolean videoCaptured = false;
        if (capturingVideo) {

            if (!mCameraPreview.isDestroyed()) {
                if (SDKApplication.supportsNewCamera()) {
                    mCameraPreview.stopRecording();
                    videoCaptured = true;
                } else {
                    // Detaches the info listener so a late max-duration event cannot call
                    // endCaptureVideo again.
                    mCameraPreview.getMediaRecorder().setOnInfoListener(null);
                    try {
                        mCameraPreview.getMediaRecorder().stop();
                        videoCaptured = true;
                    } catch (RuntimeException e) {
                        LogInternal.error("ERROR " + e.getLocalizedMessage());
                        new File(currentFile).delete();
                        capturingVideo = false;
                    } finally {
                        // reset runs on both outcomes so the recorder can be set up again.
                        mCameraPreview.getMediaRecorder().reset();
                    }
                }
            }

            // Clears the animations before removing the views so they can be added again next
            // time.
            mFakeClipView.clearAnimation();
            mFakeClipViewLandscape.clearAnimation();
            mClipsLayout.removeView(mFakeClipView);
            mClipsLayoutLandscape.removeView(mFakeClipViewLandscape);

            listener.onRecordVideoStop();
        }

        return videoCaptured;
    }

    public void endCaptureVideo() {
        if (capturingVideo) {
            // Content is delivered only if the stop succeeded; on a failed stop, the listener only
            // gets onRecordVideoStop.
            if (cancelCaptureVideo()) {

                listener.onThumbReady();
                mCameraPreview.pauseDrawing(true);

                // On the new camera, delivery waits for onMuxerStopped, which fires once the file
                // has been finalized.
                if (!SDKApplication.supportsNewCamera()) {
                    // Hide surface with the legacy camera
                    mCameraPreview.setVisibility(GONE);
                    if (mCameraPreview.getCamera() != null) {
                        mCameraPreview.getCamera().stopPreview();
                    }

                    // Records rotation and flip for the clip before the listener receives the
                    // file.
                    VideoHelper.setProperties(getCameraRotation(), needsFlip());

                    listener.onContentReady(currentFile, Frame.ClipType.VIDEO);
                    mCameraPreview.onDestroy();
                }
            }
        }
    }

    @Override
    public void onPrepared(MediaEncoder encoder) {
        // Do nothing
    }

    @Override
    public void onStopped(MediaEncoder encoder) {
        // Do nothing
    }

    @Override
    public void onMuxerStopped() {
        // capturingVideo is still true here because a successful cancelCaptureVideo does not clear
        // it; that is what lets this callback deliver the clip.
        if (isCapturingVideo() && !mCameraPreview.isDestroyed()) {
            VideoHelper.setProperties(getCameraRotation(), needsFlip());

            // Reports the clip after a 50 ms delay on the view's handler.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onContentReady(currentFile, Frame.ClipType.VIDEO);
                }
            }, 50);
        }
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Fires when the legacy recorder hits the maximum duration passed to initRecorder, and
        // ends the clip as if the user had stopped it.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            endCaptureVideo();
        }
    }

    private void takePicture() {
        imageRotation = getPictureRotation();
        // The bitmap comes back through onBitmapReady with type PICTURE, which saves and delivers
        // it.
        mCameraPreview.getFrameBitmap(ICameraPreview.PICTURE);

        blink();
    }

    public void setOrientation(int degrees) {
        // Shows the bar that matches the device orientation; alpha is switched rather than
        // visibility, so both bars keep their layout.
        if (degrees == 90 || degrees == 270) {
            mClipsLayout.setAlpha(0);
            mClipsLayoutLandscape.setAlpha(1);
        } else {
            mClipsLayout.setAlpha(1);
            mClipsLayoutLandscape.setAlpha(0);
        }
    }

    public void setCameraListener(CameraListener listener) {
        this.listener = listener;
    }

    private void initializeFakeClipView() {
        mFakeClipView = new View(getContext());
        mFakeClipViewLandscape = new View(getContext());

        mFakeClipView.setBackgroundResource(R.color.nordeno_background_video_progress);
        mFakeClipViewLandscape.setBackgroundResource(R.color.nordeno_background_video_progress);

        // Zero width with a weight equal to the layout's weight sum makes the portrait bar fill
        // the full width.
        LinearLayout.LayoutParams mFakeClipViewLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        mFakeClipViewLayoutParams.weight = SDKApplication.getVideoMaxSize();
        mFakeClipView.setLayoutParams(mFakeClipViewLayoutParams);

        LinearLayout.LayoutParams mFakeClipViewLayoutParamsLandscape = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        mFakeClipViewLayoutParamsLandscape.weight = SDKApplication.getVideoMaxSize();
        mFakeClipViewLandscape.setLayoutParams(mFakeClipViewLayoutParamsLandscape);

        // Scales X from 0 to 1 with the pivot at the left edge, so the bar grows rightward; the
        // duration is the max video size in milliseconds.
        mRecordAnimation = new ScaleAnimation(0, 1, 1, 1, ScaleAnimation.RELATIVE_TO_SELF, 0, ScaleAnimation.RELATIVE_TO_SELF, 0);
        mRecordAnimation.setDuration(SDKApplication.getVideoMaxSize());
        mRecordAnimation.setInterpolator(getContext(), android.R.interpolator.linear);

        // Delay the animation start with the legacy recorder
        mRecordAnimation.setStartOffset(SDKApplication.supportsNewCamera()
                ? 0 : MEDIA_RECORDER_DELAY);

        // Same growth along Y, pivoting at the top edge, for the landscape bar.
        mRecordAnimationLandscape = new ScaleAnimation(1, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0, ScaleAnimation.RELATIVE_TO_SELF, 0);
        mRecordAnimationLandscape.setDuration(SDKApplication.getVideoMaxSize());
        mRecordAnimationLandscape.setInterpolator(getContext(), android.R.interpolator.linear);

        // Delay the animation start with the legacy recorder
        mRecordAnimationLandscape.setStartOffset(SDKApplication.supportsNewCamera()
                ? 0 : MEDIA_RECORDER_DELAY);
    }

    /**
     * Camera rotation minus display rotation, for example 90 - 0 = 90, or 270 - 90 = 180.
     */
    private int getPictureRotation() {
        return (getCameraRotation() - mCameraPreview.getDisplayRotation()) % 360;
    }

    public void setFilter(Filter filter) {
        mCameraPreview.setFilter(filter);
    }

    public boolean isCapturingVideo() {
        return capturingVideo;
    }

    /**
     * Scales the bitmap down by the divisor, for example 1080x1920 divided by 4 becomes 270x480,
     * saves it as the thumbnail, and for video also writes the first-frame image; the scaled
     * bitmap is returned to the caller.
     */
    private Bitmap createThumbnails(Bitmap bmpSave, int proportionsCreate, boolean forVideo) {
        // Delete thumb frames if they exist
        new File(FilesHelper.getThumbFrame()).delete();
        new File(FilesHelper.getFirstFrameVideo()).delete();

        bmpSave = Bitmap.createScaledBitmap(bmpSave, bmpSave.getWidth() / proportionsCreate,
                bmpSave.getHeight() / proportionsCreate, true);

        if (SDKApplication.supportsNewCamera()) {

            // Uses the same rotation and flags as portrait burst frames.
            bmpSave = ImagesHelper.rotateBitmap(bmpSave, 0, false, true);
            ImagesHelper.saveBitmap(bmpSave, new File(FilesHelper.getThumbFrame()),
                    Bitmap.CompressFormat.JPEG, 80);

            if (forVideo) {
                if (landscapeWhenShooting) {
                    // Rotate frame for landscape
                    Bitmap bmpLandscapeThumb = ImagesHelper.rotateBitmap(bmpSave, -90);
                    ImagesHelper.saveBitmap(bmpLandscapeThumb, new File(FilesHelper.getFirstFrameVideo()),
                            Bitmap.CompressFormat.JPEG, 80);
                    bmpLandscapeThumb.recycle();
                } else {
                    FilesHelper.copyFile(FilesHelper.getThumbFrame(), FilesHelper.getFirstFrameVideo());
                }
            }
        } else {

            ImagesHelper.saveBitmap(bmpSave, new File(FilesHelper.getThumbFrame()),
                    Bitmap.CompressFormat.JPEG, 80);

            if (forVideo) {
                if (landscapeWhenShooting) {
                    // On the legacy camera, the landscape first frame uses the rotation captured
                    // when the shot started.
                    Bitmap bmpLandscapeThumb = ImagesHelper.rotateBitmap(bmpSave, imageRotation);
                    ImagesHelper.saveBitmap(bmpLandscapeThumb, new File(FilesHelper.getFirstFrameVideo()),
                            Bitmap.CompressFormat.JPEG, 80);
                    bmpLandscapeThumb.recycle();

                } else {
                    FilesHelper.copyFile(FilesHelper.getThumbFrame(), FilesHelper.getFirstFrameVideo());
                }
            }
        }

        return bmpSave;
    }

    /**
     * Runs on a new thread and recycles the result, since only the saved files are needed.
     */
    private void createThumbnailsAsync(final Bitmap bmpSave, final boolean forVideo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap resultBitmap = createThumbnails(bmpSave, 2, forVideo);
                resultBitmap.recycle();
            }
        }).start();
    }

    /**
     * Uses a divisor of 4, and hands the resulting bitmap to the listener instead of recycling it.
     */
    private void createThumbnailsForPicture(final Bitmap bmpSave, final boolean forVideo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap resultBitmap = createThumbnails(bmpSave, 4, forVideo);
                listener.onThumbReady(resultBitmap);
            }
        }).start();
    }

    @Override
    public void onBitmapReady(Bitmap bmp, int type) {

        if (bmp != null) {
            // THUMBNAIL requests come from video start and legacy bursts, and write the video
            // first-frame image.
            if (type == ICameraPreview.THUMBNAIL) {
                createThumbnailsAsync(bmp, true);
            }

            if (type == ICameraPreview.PICTURE) {
                createThumbnailsForPicture(bmp, false);
                // Go ahead and pause drawing
                mCameraPreview.pauseDrawing(true);
                new TakePictureTask(bmp).execute();
            } else if (type == ICameraPreview.GIF) {
                processGifFrame(bmp);
            }
        }
    }

    @Override public void onPreviewStarted() {
        super.onPreviewStarted();

        // Don't hide the loading view while a GIF is being processed
        if (!processingGIF) {
            listener.onProcessFinished();
        }
    }

    /**
     * Lets callers know an FFmpeg encode is still running.
     */
    public boolean isProcessingGIF() {
        return processingGIF;
    }

    /**
     * Saves a picture off the UI thread, then delivers it on the UI thread.
     */
    private class TakePictureTask extends AsyncTask<Void, Void, Void> {

        private Bitmap frameBitmap;

        TakePictureTask(Bitmap bmp) {
            this.frameBitmap = bmp;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Delivery happens only if a bitmap was present; it hides and destroys the preview and
            // frees the bitmap.
            if (frameBitmap != null) {
                listener.onContentReady(currentFile, Frame.ClipType.PICTURE);
                mCameraPreview.setVisibility(GONE);
                mCameraPreview.onDestroy();
                frameBitmap.recycle();
                frameBitmap = null;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Picks the output path here so onPostExecute reports the same file that was written.
            currentFile = FilesHelper.getCameraFile();

            if (frameBitmap != null) {
                // The new camera uses fixed angles by orientation, while the legacy camera uses
                // the rotation captured in takePicture.
                if (SDKApplication.supportsNewCamera()) {
                    frameBitmap = ImagesHelper.rotateBitmap(frameBitmap,
                            landscapeWhenShooting ? 270f : 0,
                            landscapeWhenShooting, !landscapeWhenShooting);
                } else {
                    frameBitmap = ImagesHelper.rotateBitmap(frameBitmap, imageRotation);
                }

                // Pictures are saved as JPEG at quality 100.
                ImagesHelper.saveBitmap(frameBitmap, new File(currentFile), Bitmap.CompressFormat.JPEG, 100);
            }

            return null;
        }
    }
}
