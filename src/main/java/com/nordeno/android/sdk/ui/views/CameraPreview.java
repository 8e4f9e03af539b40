/*
 * Shows a legacy android.hardware.Camera preview in one TextureView child and can set up a
 * MediaRecorder on that camera. setCamera reads the supported sizes. The preview size is picked in
 * onMeasure from the screen size, or in setCamera from this view's size. The preview starts once
 * both the camera and the SurfaceTexture exist, from whichever of setCamera or
 * onSurfaceTextureAvailable arrives second, and the listener then hears onPreviewStarted.
 * onDestroy, reached from texture destruction or window detach, releases camera, recorder and
 * texture only once; setCamera with a camera makes the view live again.
 */
package com.nordeno.android.sdk.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.AnimationsHelper;
import com.nordeno.android.sdk.helpers.CameraHelper;
import com.nordeno.android.sdk.helpers.LogInternal;
import com.nordeno.android.sdk.helpers.PreferencesHelper;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.interfaces.ICameraPreview;
import com.nordeno.android.sdk.opengl.encoder.MediaEncoder;
import com.nordeno.android.sdk.opengl.filters.Filter;

import java.io.File;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("deprecation")
public class CameraPreview extends ViewGroup implements ICameraPreview, TextureView.SurfaceTextureListener {

    private TextureView mTextureView;
    private MediaRecorder mMediaRecorder;
    private Camera mCamera;
    /**
     * Degrees from CameraHelper.getRotationDegrees, stored by initPreview, passed to
     * setDisplayOrientation and returned by getDisplayRotation.
     */
    private int mDisplayRotation;
    /**
     * Both lists are filled by setCamera. The video list takes the preview list when the camera
     * reports no video sizes.
     */
    private List<android.hardware.Camera.Size> mSupportedPreviewSizes;
    private List<android.hardware.Camera.Size> mSupportedVideoSizes;
    /**
     * Chosen in onMeasure while still null, or again in setCamera. onLayout uses it for the
     * child's aspect, initPreview for the camera, and initRecorder scales it for the video size.
     */
    private android.hardware.Camera.Size mPreviewSize;
    private android.hardware.Camera.Size mVideoSize;
    /**
     * Set by onSurfaceTextureAvailable and cleared by releaseTexture. setCamera reads it being
     * non-null as "surface ready, start the preview now".
     */
    private SurfaceTexture mTexture;
    /**
     * When true, onLayout hides the child and fades it back in after the system short animation
     * time.
     */
    protected boolean flipCamera;
    /**
     * Makes onDestroy run its releases once and stops initPreview; a non-null setCamera clears it.
     */
    private boolean isDestroyed;
    private ICameraPreview.CameraListener listener;

    public CameraPreview(ICameraPreview.CameraListener listener, Context context) {
        super(context);
        this.listener = listener;
        recreateTexture();
    }

    @Override
    public void recreateTexture() {
        // Builds a new TextureView only on first use or after releaseTexture nulled it.
        // removeAllViews keeps it the only child, which onLayout reads at index 0.
        if (mTextureView == null) {
            removeAllViews();

            mTextureView = new TextureView(getContext());

            addView(mTextureView);

            // From here the texture callbacks drive setupTexture and initPreview.
            mTextureView.setSurfaceTextureListener(this);
        }
    }

    /**
     * Needs setCamera and a chosen preview size first, since mCamera and mPreviewSize are
     * dereferenced. The steps follow MediaRecorder's required order: camera and sources, then
     * profile, then output and size, then prepare.
     */
    @Override
    public void initRecorder(File file, Integer maxDuration) throws IOException {

        // Set focus back to normal before recording
        resetFocus(true);

        // An existing recorder is reset and reused; one cleared by releaseRecorder is created
        // anew.
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
        } else {
            mMediaRecorder = new MediaRecorder();
        }

        // MediaRecorder can only use the camera after it is unlocked, so this must come before
        // setCamera on the recorder.
        mCamera.unlock();

        mMediaRecorder.setCamera(mCamera);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);

        // The profile must come after both sources are set; the video size set below then
        // overrides the profile's own size.
        mMediaRecorder.setProfile(getCamcorderProfile(PreferencesHelper.getCameraId()));
        mMediaRecorder.setOutputFile(file.getAbsolutePath());

        // Getting the optimal preview size based in the multiplication depending the device capabilities
        mVideoSize = CameraHelper.getOptimalPreviewSize(mSupportedVideoSizes,
                (int) ((mPreviewSize.width * SDKApplication.getSourceVideoResolutionFactor())),
                (int) ((mPreviewSize.height * SDKApplication.getSourceVideoResolutionFactor())));

        // Example: a 1280x720 preview with a video resolution factor of 1.5 asks for sizes near
        // 1920x1080.
        LogInternal.error("MEDIA RECORDER VIDEO SIZE " + mVideoSize.width + "x" + mVideoSize.height);

        mMediaRecorder.setVideoSize(mVideoSize.width, mVideoSize.height);

        // With null the recorder keeps its default duration limit.
        if (maxDuration != null) {
            mMediaRecorder.setMaxDuration(maxDuration);
        }

        prepareRecorder();
    }

    /**
     * Uses the camera's 720p profile when it has one, and QUALITY_HIGH otherwise.
     */
    private CamcorderProfile getCamcorderProfile(int cameraId) {
        CamcorderProfile cpHigh;

        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            cpHigh = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_720P);
        } else {
            cpHigh = CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH);
        }
        return cpHigh;
    }


    private void prepareRecorder() throws IOException {
        mMediaRecorder.prepare();
    }

    @Override
    public void releaseRecorder() {
        // Nulling the field makes the next initRecorder create a fresh recorder.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers; the preview size does not affect the measured
        // size.
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        int screenWidth = ResourcesHelper.getScreenSize().x;
        int screenHeight = ResourcesHelper.getScreenSize().y;

        // Picked once, after setCamera supplied the sizes. Example: a 1080x1920 screen with a
        // factor of 0.5 asks for sizes near 540x960.
        if (mSupportedPreviewSizes != null && mPreviewSize == null) {
            mPreviewSize = CameraHelper.getOptimalPreviewSize(mSupportedPreviewSizes,
                    (int) (screenWidth * SDKApplication.getSourceResolutionFactor()),
                    (int) (screenHeight * SDKApplication.getSourceResolutionFactor()));
            LogInternal.log("onMeasure Preview Size: " + mPreviewSize.width + "x" + mPreviewSize.height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Lays the child out with the preview's aspect, centred, so it covers the whole view and
        // the overflow is cropped.
        if (getChildCount() > 0) {
            final View child = getChildAt(0);

            final int width = r - l;
            final int height = b - t;

            // Without a preview size the child takes the view's own aspect and fills it exactly.
            int previewWidth = width;
            int previewHeight = height;

            if (mPreviewSize != null) {
                Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

                // Camera sizes have the long side as width. Portrait (ROTATION_0 and ROTATION_180)
                // swaps them to match the view; landscape keeps them as reported.
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        // Main is Portrait
                        previewWidth = mPreviewSize.height;
                        previewHeight = mPreviewSize.width;

                        break;
                    case Surface.ROTATION_180:
                        // Main is Portrait = Upside Down
                        previewWidth = mPreviewSize.height;
                        previewHeight = mPreviewSize.width;

                        break;
                    case Surface.ROTATION_90:
                        // Main is Landscape
                        previewWidth = mPreviewSize.width;
                        previewHeight = mPreviewSize.height;

                        break;
                    case Surface.ROTATION_270:
                        // Main is LandScape = Upside Down
                        previewWidth = mPreviewSize.width;
                        previewHeight = mPreviewSize.height;
                    // ROTATION_270 falls through to here and keeps the landscape values set above.
                    default:
                        break;
                }
            }

            // The child is made invisible before it is moved and faded back in by the delayed task
            // below.
            if (flipCamera) {
                child.setAlpha(0f);
            }

            // Scale the child to fill the parent, centered.
            if (width * previewHeight > height * previewWidth) {
                final int scaledChildHeight = previewHeight * width / previewWidth;
                child.layout(0, (height - scaledChildHeight) / 2,
                        width, (height + scaledChildHeight) / 2);
            } else {
                final int scaledChildWidth = previewWidth * height / previewHeight;
                child.layout((width - scaledChildWidth) / 2, 0,
                        (width + scaledChildWidth) / 2, height);
            }

            if (flipCamera) {
                child.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AnimationsHelper.toggleAlphaView(child, 0f, 1f);
                    }
                }, ResourcesHelper.getResources().getInteger(android.R.integer.config_shortAnimTime));
            }
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Stored before setupTexture, which reads mTexture; nothing starts if no camera is set
        // yet.
        mTexture = surface;
        setupTexture();
        initPreview();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Restarts the preview with the same preview size; only the camera texture binding is
        // redone.
        setupTexture();
        initPreview();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Releases everything. Returning true tells TextureView that no rendering happens on the
        // surface afterwards.
        onDestroy();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }


    /**
     * A failure here is only logged; initPreview still runs after it.
     */
    private void setupTexture() {
        try {
            if (mCamera != null) {
                mCamera.setPreviewTexture(mTexture);
            }
        } catch (IOException ioe) {
            LogInternal.error("IOException caused by setPreviewDisplay()");
        }
    }

    /**
     * Needs mCamera set. Candidate modes are tried in order until CameraHelper.getFocusMode
     * returns non-null: continuous video, then continuous picture, for video; the reverse for
     * photos; then auto. If none matches, the camera keeps its current focus mode.
     */
    @Override
    public void resetFocus(boolean video) {
        // Reset autofocus

        Camera.Parameters parameters = mCamera.getParameters();

        String focusMode = null;

        if (video) {
            parameters.setRecordingHint(true);

            focusMode = CameraHelper.getFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            if (focusMode == null) {
                focusMode = CameraHelper.getFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
        } else {
            focusMode = CameraHelper.getFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if (focusMode == null) {
                focusMode = CameraHelper.getFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
        }

        // Fall back to auto
        if (focusMode == null) {
            focusMode = CameraHelper.getFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO);
        }

        LogInternal.log("Set focus to: " + focusMode);

        if (focusMode != null) {
            parameters.setFocusMode(focusMode);
        }

        try {
            // A rejected parameter set is only logged, so recording setup goes on either way.
            mCamera.setParameters(parameters);
        } catch (Exception e) {
            LogInternal.error("Can't set focus " + e.getLocalizedMessage());
        }
    }


    /**
     * Does nothing without a camera or after onDestroy. The order is: stop, orientation, size,
     * parameters, focus, start, then tell the listener.
     */
    private void initPreview() {
        if (mCamera != null && !isDestroyed) {
            // The legacy Camera cannot change its preview size while a preview is running, so the
            // preview stops first.
            mCamera.stopPreview();

            Camera.Parameters parameters = mCamera.getParameters();

            mDisplayRotation = CameraHelper.getRotationDegrees(PreferencesHelper.getCameraId());
            mCamera.setDisplayOrientation(mDisplayRotation);

            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

            // The listener hears onPreviewStarted only if every step succeeds; any exception is
            // just logged.
            try {
                mCamera.setParameters(parameters);
                resetFocus(false);
                mCamera.startPreview();
                this.listener.onPreviewStarted();
            } catch (Exception e) {
                LogInternal.error("Can't start preview " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        // The order is camera, recorder, then texture; later calls do nothing until setCamera
        // resets the flag.
        if (!isDestroyed) {
            isDestroyed = true;
            releaseCamera();
            releaseRecorder();
            releaseTexture();
        }
    }

    @Override
    public void releaseCamera() {
        if (mCamera != null) {
            // Preview and callbacks are stopped before release. Nulling the field makes repeat
            // calls do nothing and stops setupTexture and initPreview.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
            mCamera.cancelAutoFocus();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public Camera getCamera() {
        return mCamera;
    }

    /**
     * Passing null only clears the reference. When there is no video size list, the preview sizes
     * stand in for it. An existing preview size is recomputed from this view's current size, not
     * the screen's, and so is a first one when the texture already exists. If the texture already
     * exists, the preview starts at once; otherwise onSurfaceTextureAvailable starts it.
     */
    @Override
    public void setCamera(Camera camera) {
        mCamera = camera;

        if (mCamera != null) {
            isDestroyed = false;
            mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            mSupportedVideoSizes = mCamera.getParameters().getSupportedVideoSizes();

            if (mSupportedVideoSizes == null) {
                // On some hardware mSupportedVideoSizes it's null
                mSupportedVideoSizes = mSupportedPreviewSizes;
            }

            if (mPreviewSize != null || mTexture != null) {
                mPreviewSize = CameraHelper.getOptimalPreviewSize(mSupportedPreviewSizes,
                        (int) (getWidth() * SDKApplication.getSourceResolutionFactor()),
                        (int) (getHeight() * SDKApplication.getSourceResolutionFactor()));

                LogInternal.error("SET CAMERA PREVIEW SIZE " + mPreviewSize.width + "x" + mPreviewSize.height);
            }
            // Lets onMeasure and onLayout size the child for the new camera and preview size.
            requestLayout();

            if (mTexture != null) {
                setupTexture();
                initPreview();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removal from the window tears down the camera the same way as losing the texture.
        onDestroy();
    }

    @Override
    public int getDisplayRotation() {
        return mDisplayRotation;
    }

    @Override
    public MediaRecorder getMediaRecorder() {
        return mMediaRecorder;
    }

    /**
     * The result arrives through onBitmapReady, tagged with requestCode; without a TextureView the
     * bitmap is null.
     */
    @Override
    public void getFrameBitmap(final int requestCode) {
        if (mTextureView != null) {

            // Below Lollipop the bitmap is read on the UI thread. The cast needs the context to be
            // an Activity. On newer versions it is read on the calling thread.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

                if (getContext() != null) {
                    ((Activity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onBitmapReady(mTextureView.getBitmap(), requestCode);
                        }
                    });
                }
            } else {
                listener.onBitmapReady(mTextureView.getBitmap(), requestCode);
            }
        } else {
            listener.onBitmapReady(null, requestCode);
        }
    }

    @Override
    public void setFlipCamera(boolean value) {
        flipCamera = value;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void releaseTexture() {

        // Acts only while a texture is held. Errors from removing the child are swallowed. Nulling
        // mTextureView lets recreateTexture build a new one.
        if (mTexture != null) {
            mTexture.release();
            mTexture = null;

            try {
                removeAllViews();
            } catch (Exception e) {

            }

            mTextureView = null;
        }
    }

    @Override
    public boolean isDestroyed() {
        return isDestroyed;
    }

    /**
     * This view has no work for pauseDrawing, startRecording, stopRecording or setFilter, so calls
     * to them are ignored.
     */
    @Override
    public void pauseDrawing(boolean pause) {
        // Do nothing here
    }

    @Override
    public void startRecording(String destination, int width, int height, MediaEncoder.MediaEncoderListener listener) {
        // Do nothing here
    }

    @Override
    public void stopRecording() {
        // Do nothing here
    }

    @Override
    public void setFilter(Filter filter) {
        // Do nothing here
    }
}
