/*
 * Immutable, Serializable set of camera feature switches; the no-argument constructor fills them
 * from the static defaults, and each getter returns one switch.
 */
package com.nordeno.android.sdk.models;

import java.io.Serializable;

/**
 * Camera configuration feature toggle
 */
public class CameraConfig implements Serializable {

    private static final boolean GIF = true;
    private static final boolean PICTURE = true;
    private static final boolean VIDEO = true;
    /**
     * Single-tap recording is the only default that is off; every other feature starts enabled.
     */
    private static final boolean SINGLE_TAP = false;
    private static final boolean FLASH = true;
    private static final boolean GRID = true;
    private static final boolean TIMER = true;

    private final boolean gif;
    private final boolean picture;
    private final boolean video;
    private final boolean singleTapRecording;
    private final boolean flash;
    private final boolean grid;
    private final boolean timer;

    public CameraConfig() {
        // Arguments follow the constructor order (gif, picture, video, single tap, timer, grid,
        // flash), not the order the constants are declared in, so keep them matched when adding a
        // switch.
        this(
                GIF,
                PICTURE,
                VIDEO,
                SINGLE_TAP,
                TIMER,
                GRID,
                FLASH
        );
    }

    /**
     * Timer comes before grid and flash here, unlike the field order; because all parameters are
     * booleans passed by position, a swap compiles without error.
     */
    public CameraConfig(boolean gif, boolean picture, boolean video, boolean singleTapRecording, boolean timer, boolean grid, boolean flash) {
        this.gif = gif;
        this.picture = picture;
        this.video = video;
        this.singleTapRecording = singleTapRecording;
        this.timer = timer;
        this.grid = grid;
        this.flash = flash;
    }

    public boolean enableGif() {
        return gif;
    }

    public boolean enablePicture() {
        return picture;
    }

    public boolean enableVideo() {
        return video;
    }

    public boolean enableGrid() {
        return grid;
    }

    public boolean isSingleTapRecording() {
        return singleTapRecording;
    }

    public boolean enableFlash() {
        return flash;
    }

    public boolean enableTimer() {
        return timer;
    }
}
