/*
 * Renders the input through the mirror fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class MirrorFilter extends Filter {
    public MirrorFilter(){
        super(VERTEX_SHADER, R.raw.mirror_fragment_shader);
    }


}
