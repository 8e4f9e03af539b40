/*
 * Renders the input through the cross hatch fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class CrossHatchFilter extends Filter {
    public CrossHatchFilter(){
        super(VERTEX_SHADER, R.raw.cross_hatch_fragment_shader);
    }
}
