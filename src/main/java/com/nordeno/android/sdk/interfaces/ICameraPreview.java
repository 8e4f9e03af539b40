/*
 * Contract for a camera preview that holds an android.hardware.Camera and a View and draws frames
 * through a Filter. Captured frame bitmaps come back through CameraListener. Recording runs either
 * through startRecording/stopRecording with a MediaEncoder listener or through
 * initRecorder/releaseRecorder with a MediaRecorder.
 */
package com.nordeno.android.sdk.interfaces;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.View;
import android.view.ViewGroup;

import com.nordeno.android.sdk.opengl.encoder.MediaEncoder;
import com.nordeno.android.sdk.opengl.filters.Filter;

import java.io.File;
import java.io.IOException;

/**
 * Interface to camera preview view
 */
public interface ICameraPreview {

    /**
     * Codes for the kind of frame bitmap, sharing the type parameter name of getFrameBitmap and
     * CameraListener.onBitmapReady.
     */
    int GIF = 0;
    int PICTURE = 1;
    int THUMBNAIL = 2;

    interface CameraListener {
        void onBitmapReady(Bitmap frameBitmap, int type);

        void onDrawFrame(float fps);

        void onPreviewStarted();
    }

    int getDisplayRotation();

    MediaRecorder getMediaRecorder();

    void onDestroy();

    boolean isDestroyed();

    void setFlipCamera(boolean flipCamera);

    /**
     * Records the preview at the given size into outputPath, reporting progress through the
     * MediaEncoder.MediaEncoderListener.
     */
    void startRecording(String outputPath, int width, int height, MediaEncoder.MediaEncoderListener listener);

    void stopRecording();

    void releaseCamera();

    Camera getCamera();

    void setCamera(Camera camera);

    void setFilter(Filter filter);

    void getFrameBitmap(int type);

    @SuppressWarnings("unused")
    void resetFocus(final boolean video);

    void recreateTexture();

    void releaseTexture();

    /**
     * Declares IOException, so callers that prepare a recorder must handle a failure to set it up.
     */
    void initRecorder(final File fileToSave, final Integer size) throws IOException;

    void releaseRecorder();

    void pauseDrawing(boolean paused);

    void setLayoutParams(ViewGroup.LayoutParams params);

    int getVisibility();

    void setVisibility(int visibility);

    View getView();

}
