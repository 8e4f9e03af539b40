/*
 * TimeFilter running the night vision 2 shader. Its incrementTime override advances time by a
 * whole 1.0 per step.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class NightVision2Filter extends TimeFilter {

    public NightVision2Filter() {
        super(VERTEX_SHADER, R.raw.night_vision_2_fragment_shader);
    }

    @Override
    protected void incrementTime() {
        time += 1.f;
    }
}
