/*
 * Renders the input through the poligonyzation fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class PoligonyzationFilter extends Filter {
    public PoligonyzationFilter() {
        super(VERTEX_SHADER, R.raw.poligonyzation_fragment_shader);
    }

}
