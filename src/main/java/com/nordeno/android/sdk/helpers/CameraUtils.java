package com.nordeno.android.sdk.helpers;

import android.hardware.Camera;

/**
 * Finds and opens the device cameras. The id of the opened camera is stored for
 * PreferencesHelper.getCameraId().
 */
public class CameraUtils {

    /**
     * @return true if the device has a front-facing camera
     */
    public static boolean hasFrontCamera() {
        return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) != -1;
    }

    /**
     * @return the opened front-facing camera, or null if there is none or it can't be opened
     */
    public static Camera getFrontCamera() {
        return openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * @return the opened back-facing camera, or null if there is none or it can't be opened
     */
    public static Camera getRearCamera() {
        return openCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * @return the id of the first camera facing that way, or -1
     */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        return -1;
    }

    private static Camera openCamera(int facing) {
        int id = findCamera(facing);
        Camera camera = null;
        if (id != -1) {
            try {
                // Throws when the camera is in use or the permission is missing
                camera = Camera.open(id);
                PreferencesHelper.setCameraId(id);
            } catch (RuntimeException e) {
                LogInternal.error("Camera " + id + " can't be opened: " + e);
            }
        }
        return camera;
    }
}
