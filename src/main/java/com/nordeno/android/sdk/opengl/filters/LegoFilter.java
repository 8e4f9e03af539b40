/*
 * Renders the input through the lego fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class LegoFilter extends Filter {
    public LegoFilter(){
        super(VERTEX_SHADER, R.raw.lego_fragment_shader);
    }
}
