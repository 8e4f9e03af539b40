/*
 * TimeFilter that runs the rhi fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class RhiFilter extends TimeFilter {

    public RhiFilter(){
        super(VERTEX_SHADER, R.raw.rhi_fragment_shader);
    }
}
