/*
 * Shows a live camera preview through the GLImageView base class by binding the camera's preview
 * output to the base view's surface texture, and reports a frame rate to the listener after each
 * drawn frame. A preview size is picked from the camera's supported sizes, either in onMeasure or
 * in setCamera. The texture binding (setupTexture) and then the preview start (initPreview) run
 * once both the camera and the surface texture exist, in whichever of setCamera or
 * onSurfaceChanged comes last. Recording first switches focus to video mode, and detaching from
 * the window releases the camera and then the texture.
 */
package com.nordeno.android.sdk.opengl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.helpers.CameraHelper;
import com.nordeno.android.sdk.helpers.LogInternal;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.interfaces.ICameraPreview;
import com.nordeno.android.sdk.opengl.encoder.MediaEncoder;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2) public class GLCameraPreview extends GLImageView implements ICameraPreview {

	private Camera mCamera;
	private Camera.Size mPreviewSize;
	private List<Camera.Size> mSupportedPreviewSizes;
	private ICameraPreview.CameraListener listener;
	private FPSCounter fpsCounter = new FPSCounter();

	protected boolean flipCamera;

	/**
	 * Gives the rate from the gap between two consecutive logFrame calls, with no averaging; a 20
	 * ms gap gives 1 / 0.02 = 50 fps, and the first call measures from when the counter was
	 * created.
	 */
	public class FPSCounter {
		float FPS = 0; //current frame per second
		private long lastFrame = System.nanoTime(); //the time when the last frame was rendered, nanoseconds

		void logFrame() {
			// The gap is converted from nanoseconds to seconds in float; a zero gap yields
			// Infinity rather than an exception.
			this.FPS = 1 / ((System.nanoTime() - this.lastFrame) / 1000000000.0f);
			this.lastFrame = System.nanoTime();
		}

		float getFPS() {
			return this.FPS;
		}
	}

	public GLCameraPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only this constructor sets the listener, which onDrawFrame, initPreview and onBitmapReady
	 * call with no null check.
	 */
	public GLCameraPreview(ICameraPreview.CameraListener listener, Context context) {
		super(context);
		this.listener = listener;
		setVideo(true);
	}

	@Override
	public void recreateTexture() {
		if (mSurfaceTexture != null) {
			// releaseTexImage exists only from API 19, so on older versions this method does
			// nothing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				mSurfaceTexture.releaseTexImage();
			}
		}
	}

	@Override public void onDrawFrame(GL10 gl) {
		super.onDrawFrame(gl);
		this.fpsCounter.logFrame();
		listener.onDrawFrame(this.fpsCounter.getFPS());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		// The measured size comes from the specs, but the preview size is requested from the
		// screen size; with a 1080x1920 screen and a factor of 0.5 it asks for 540x960. It is
		// picked only once, and only after setCamera has stored the supported sizes.
		width = ResourcesHelper.getScreenSize().x;
		height = ResourcesHelper.getScreenSize().y;
		if (mSupportedPreviewSizes != null && mPreviewSize == null) {
			mPreviewSize = CameraHelper.getOptimalPreviewSize(mSupportedPreviewSizes,
					(int) (width * SDKApplication.getSourceResolutionFactor()),
					(int) (height * SDKApplication.getSourceResolutionFactor()));
			LogInternal.log("onMeasure Preview Size: " + mPreviewSize.width + "x" + mPreviewSize.height);
		}
	}

	private void setupTexture() {
		if (mCamera != null) {
			try {
				// An IOException is only printed, which leaves the preview unbound to the texture.
				mCamera.setPreviewTexture(mSurfaceTexture);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void resetFocus(boolean video) {
		// The camera must be set. Focus is tried in the order continuous video, continuous
		// picture, auto for video, and continuous picture, continuous video, auto otherwise; if
		// none is found the mode is left as it is, but the other parameters are still applied.
		Camera.Parameters parameters = mCamera.getParameters();
		String focus;
		if (video) {
			//need to set RecordingHint to true in video mode
			parameters.setRecordingHint(true);
			focus = CameraHelper.getFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			if (focus == null) focus = CameraHelper.getFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
		} else {
			focus = CameraHelper.getFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			if (focus == null) focus = CameraHelper.getFocusMode(parameters, Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
		}
		if (focus == null) focus = CameraHelper.getFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO);
		LogInternal.log("Set focus to: " + focus);
		//setting the parameters may fail, so errors are caught and logged
		if (focus != null) parameters.setFocusMode(focus);
		try {
			mCamera.setParameters(parameters);
		} catch (Exception ex) {
			LogInternal.error("Can't set focus " + ex.getLocalizedMessage());
		}
	}

	private void initPreview() {
		if (mCamera != null && !isDestroyed) {
			// The preview is stopped before its size is changed, as the camera API requires;
			// mPreviewSize must already be chosen at this point.
			mCamera.stopPreview();

			Camera.Parameters parameters = mCamera.getParameters();
			mCamera.enableShutterSound(false);
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

			mCamera.setParameters(parameters);

			// set a continuous or auto focus mode if supported
			resetFocus(false);

			mCamera.startPreview();
			listener.onPreviewStarted();
			requestRender();
		}
	}

	@Override
	public void onDestroy() {
		// Teardown runs only when the base destroy() returns true.
		if (destroy()) {
			releaseCamera();
			releaseTexture();
		}
	}

	@Override
	public void releaseCamera() {
		if (mCamera != null) {
			// The preview, callback and autofocus are stopped before release, and nulling the
			// field makes a second call a no-op.
			mCamera.stopPreview();
			mCamera.setPreviewCallback(null);
			mCamera.cancelAutoFocus();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void releaseTexture() {
		// Rendering is paused before the base class frees the texture.
		onPause();
		super.releaseTexture();
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		onDestroy();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		pauseDrawing = false;
		if (mSurfaceTexture != null) {
			// When a texture already exists, a change that keeps the same width returns at once,
			// so the camera is not rebound and the preview is not restarted.
			if (mWidth != width) {
				super.onSurfaceChanged(gl, width, height);
				setupTexture();
				initPreview();
			} else return;
		} else {
			super.onSurfaceChanged(gl, width, height);
			setupTexture();
			initPreview();
		}
	}

	@Override
	public void getFrameBitmap(int type) {
		super.getFrameBitmap(type);
	}

	@Override
	public void onBitmapReady(Bitmap bitmap, int type) {
		listener.onBitmapReady(bitmap, type);
	}

	@Override
	public Camera getCamera() {
		return mCamera;
	}

	@Override
	public void setCamera(Camera camera) {
		pauseDrawing = false;
		this.mCamera = camera;
		// A preview size is recomputed here from the view size if one was already picked or the
		// surface already exists, as initPreview then runs at once; otherwise onMeasure picks it.
		onResume();
		if (mCamera != null) {
			// Stored here so that onMeasure can pick a size later; passing a null camera only
			// resumes the view and keeps the old sizes.
			mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
			if (mPreviewSize != null || mSurfaceTexture != null) {
				// Unlike onMeasure, this uses the view's current size and not the screen size.
				mPreviewSize = CameraHelper.getOptimalPreviewSize(mSupportedPreviewSizes,
						(int) (getWidth() * SDKApplication.getSourceResolutionFactor()),
						(int) (getHeight() * SDKApplication.getSourceResolutionFactor()));
				LogInternal.log("SetCamera Preview Sie: " + mPreviewSize.width + "x" + mPreviewSize.height);
			}
			if (mSurfaceTexture != null) {
				setupTexture();
				initPreview();
			}
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void setFlipCamera(boolean isFlipCamera) {
		flipCamera = isFlipCamera;
	}

	@Override
	public int getDisplayRotation() {
		// Always reports zero rotation.
		return 0;
	}

	public Camera.Size getSize() {
		return mPreviewSize;
	}

	@Override
	public boolean isDestroyed() {
		return isDestroyed;
	}

	@Override
	public void pauseDrawing(boolean pause) {
		pauseDrawing = pause;
	}

	/**
	 * FOR VIDEO ONLY
	 */
	@Override
	public void initRecorder(File file, Integer videoMaxSize) throws IOException {
	}

	/**
	 * FOR VIDEO ONLY
	 */
	@Override
	public MediaRecorder getMediaRecorder() {
		return null;
	}

	/**
	 * FOR VIDEO ONLY
	 */
	@Override
	public void releaseRecorder() {
	}

	@Override
	public void stopRecording() {
		super.stopRecording();
	}

	@Override
	public void startRecording(String outputPath, int width, int height, MediaEncoder.MediaEncoderListener listener) {
		// Enabling the recording hint and continuous video focus before the base recording starts
		// keeps the focus suited to video.
		resetFocus(true);
		super.startRecording(outputPath, width, height, true, listener);
	}
}
