package com.nordeno.android.sdk.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.WindowManager;

import com.nordeno.android.sdk.SDKApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Camera parameters helpers over the android.hardware.Camera API
 */
public class CameraHelper {

    /**
     * Sizes whose aspect ratio is this close to the best one count as equally good
     */
    private static final double ASPECT_TOLERANCE = 0.05;

    /**
     * Picks the size closest to the target in aspect ratio, then in height. Camera sizes are
     * landscape, so a portrait target is compared as its landscape equivalent.
     *
     * @param sizes the supported sizes, not empty
     * @param w     target width
     * @param h     target height
     * @return the chosen size
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        int width = Math.max(w, h);
        int height = Math.min(w, h);
        double targetRatio = (double) width / Math.max(height, 1);

        double bestRatioDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            bestRatioDiff = Math.min(bestRatioDiff, Math.abs((double) size.width / size.height - targetRatio));
        }

        Camera.Size optimalSize = null;
        int bestHeightDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            if (ratioDiff <= bestRatioDiff + ASPECT_TOLERANCE && Math.abs(size.height - height) < bestHeightDiff) {
                optimalSize = size;
                bestHeightDiff = Math.abs(size.height - height);
            }
        }
        return optimalSize;
    }

    /**
     * @param parameters the camera parameters
     * @param focusMode  the wanted focus mode
     * @return focusMode if the camera supports it, otherwise null
     */
    public static String getFocusMode(Camera.Parameters parameters, String focusMode) {
        List<String> modes = parameters.getSupportedFocusModes();
        return modes != null && modes.contains(focusMode) ? focusMode : null;
    }

    /**
     * @param parameters the camera parameters
     * @param flashMode  the wanted flash mode
     * @return flashMode if the camera supports it, otherwise null
     */
    public static String getFlashMode(Camera.Parameters parameters, String flashMode) {
        List<String> modes = parameters.getSupportedFlashModes();
        return modes != null && modes.contains(flashMode) ? flashMode : null;
    }

    /**
     * Clockwise rotation, for Camera.setDisplayOrientation, that shows the camera's image upright on
     * the current display. The front camera's image is mirrored, so its rotation is reversed.
     *
     * @param cameraId the hardware camera id
     * @return 0, 90, 180 or 270
     */
    public static int getRotationDegrees(int cameraId) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windowManager = (WindowManager) SDKApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3
        int degrees = windowManager.getDefaultDisplay().getRotation() * 90;

        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    /**
     * Writes a preview frame as a JPEG, using the camera's preview size and format (NV21 by default)
     *
     * @param camera       the camera that gave the frame
     * @param previewFrame the frame's bytes
     * @param out          the JPEG file
     * @throws IOException if the file can't be written
     */
    public static void saveCameraFrame(Camera camera, byte[] previewFrame, File out) throws IOException {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        YuvImage image = new YuvImage(previewFrame, parameters.getPreviewFormat(), size.width, size.height, null);

        FileOutputStream stream = new FileOutputStream(out);
        try {
            image.compressToJpeg(new Rect(0, 0, size.width, size.height), 100, stream);
        } finally {
            stream.close();
        }
    }
}
