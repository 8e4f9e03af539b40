/*
 * Renders the input through the inverted color fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class InvertedColorFilter extends Filter {

    public InvertedColorFilter(){
        super(VERTEX_SHADER, R.raw.inverted_color_fragment_shader);
    }



}
