/*
 * Renders the input through the beauty fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class BeautyFilter extends Filter{
    public BeautyFilter(){
        super(VERTEX_SHADER, R.raw.beauty_fragment_shader);
    }
}
