/*
 * TimeFilter that runs the rave fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class RaveFilter extends TimeFilter {
    public RaveFilter() {
        super(VERTEX_SHADER, R.raw.rave_fragment_shader);
    }

}
