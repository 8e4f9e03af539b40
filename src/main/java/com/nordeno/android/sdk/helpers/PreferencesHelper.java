package com.nordeno.android.sdk.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordeno.android.sdk.SDKApplication;

/**
 * Settings the SDK keeps between runs.
 */
public class PreferencesHelper {

    private static final String NAME = "nordeno_preferences";
    private static final String PREVIOUS_CAMERA = "previousCamera";
    private static final String CAMERA_ID = "cameraId";
    private static final String KEYBOARD_HEIGHT = "keyboardHeight";

    private static SharedPreferences preferences;

    /**
     * Opens the preferences; call before any other member.
     */
    public static void initialize() {
        preferences = SDKApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return 1 for the front camera, 0 for the rear one, -1 when never stored
     */
    public static int getPreviousCamera() {
        return preferences.getInt(PREVIOUS_CAMERA, -1);
    }

    /**
     * @param camera 1 for the front camera, 0 for the rear one
     */
    public static void setPreviousCamera(int camera) {
        preferences.edit().putInt(PREVIOUS_CAMERA, camera).apply();
    }

    /**
     * @return the hardware id of the camera last opened, 0 by default
     */
    public static int getCameraId() {
        return preferences.getInt(CAMERA_ID, 0);
    }

    /**
     * @param cameraId the hardware id of the camera being opened
     */
    public static void setCameraId(int cameraId) {
        preferences.edit().putInt(CAMERA_ID, cameraId).apply();
    }

    /**
     * @return the soft keyboard's height in pixels, 0 until measured
     */
    public static int getKeyboardHeight() {
        return preferences.getInt(KEYBOARD_HEIGHT, 0);
    }

    /**
     * @param height the soft keyboard's height in pixels
     */
    public static void setKeyboardHeight(int height) {
        preferences.edit().putInt(KEYBOARD_HEIGHT, height).apply();
    }
}
