/*
 * Renders the input through the ascii fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class AsciiFilter extends Filter {
    public AsciiFilter(){
        super(VERTEX_SHADER, R.raw.ascii_fragment_shader);
    }


}
