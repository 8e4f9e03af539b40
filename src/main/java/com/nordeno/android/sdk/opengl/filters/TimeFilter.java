package com.nordeno.android.sdk.opengl.filters;

import android.opengl.GLES20;

/**
 * Filter animated by the "time" uniform, advanced on every drawn frame.
 */
public class TimeFilter extends Filter {

    /**
     * Step per frame: about one unit per second at 30 frames per second.
     */
    private static final float TIME_STEP = 1.f / 30;

    protected float time;
    private int uTime;

    public TimeFilter(int vertexShader, int fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    protected void onInit() {
        super.onInit();
        uTime = mShader.getHandle("time");
    }

    protected void incrementTime() {
        time += TIME_STEP;
    }

    @Override
    protected void onDrawArraysPre() {
        incrementTime();
        GLES20.glUniform1f(uTime, time);
    }
}
