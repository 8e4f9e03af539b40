/*
 * Renders the input through the cracked fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class CrackedFilter extends Filter {
    public CrackedFilter(){
        super(VERTEX_SHADER, R.raw.cracked_fragment_shader);
    }
}
