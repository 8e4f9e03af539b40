/*
 * Renders the input through the emboss fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class EmbossFilter extends Filter{
    public EmbossFilter(){
        super(VERTEX_SHADER, R.raw.emboss_fragment_shader);
    }
}
