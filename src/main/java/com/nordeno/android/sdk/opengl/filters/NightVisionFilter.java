/*
 * TimeFilter that runs the night vision fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class NightVisionFilter extends TimeFilter {

    public NightVisionFilter(){
        super(VERTEX_SHADER, R.raw.night_vision_fragment_shader);
    }
}
