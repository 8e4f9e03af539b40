/*
 * Renders the input through the fish eye fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class FishEyeFilter extends Filter {
    public FishEyeFilter(){
        super(VERTEX_SHADER, R.raw.fish_eye_fragment_shader);
    }
}
