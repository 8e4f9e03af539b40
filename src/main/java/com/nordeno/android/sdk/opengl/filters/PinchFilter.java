/*
 * Renders the input through the pinch fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class PinchFilter extends Filter{
    public PinchFilter(){
        super(VERTEX_SHADER, R.raw.pinch_fragment_shader);
    }
}
