/*
 * Renders the input through the blue orange fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class BlueOrangeFilter extends Filter {

    public BlueOrangeFilter(){
        super(VERTEX_SHADER, R.raw.blue_orange_fragment_shader);
    }
}
