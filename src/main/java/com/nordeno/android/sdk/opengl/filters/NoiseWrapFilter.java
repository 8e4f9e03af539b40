/*
 * Renders the input through the noise wrap fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class NoiseWrapFilter extends Filter {

    public NoiseWrapFilter() {
        super(VERTEX_SHADER, R.raw.noise_wrap_fragment_shader);
    }

}
