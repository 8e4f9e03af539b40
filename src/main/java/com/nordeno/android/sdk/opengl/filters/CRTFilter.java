/*
 * TimeFilter that runs the crt fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class CRTFilter extends TimeFilter{

    public CRTFilter(){
        super(VERTEX_SHADER, R.raw.crt_fragment_shader);
    }
}
