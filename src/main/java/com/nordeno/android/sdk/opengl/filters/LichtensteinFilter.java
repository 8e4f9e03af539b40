/*
 * Renders the input through the lichtenstein fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class LichtensteinFilter extends Filter {

    public LichtensteinFilter(){
        super(VERTEX_SHADER, R.raw.lichtenstein_fragment_shader);
    }
}
