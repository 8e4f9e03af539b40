/*
 * Renders the input through the britney fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class BritneyFilter extends Filter {
    public BritneyFilter(){
        super(VERTEX_SHADER, R.raw.britney_fragment_shader);
    }
}
