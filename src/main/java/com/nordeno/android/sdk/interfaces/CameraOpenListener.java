package com.nordeno.android.sdk.interfaces;

import android.hardware.Camera;

/**
 * Listener to be executed when camera is opened.
 */
public interface CameraOpenListener {

    void onCameraOpened(Camera camera, boolean isCameraOpened);

}
