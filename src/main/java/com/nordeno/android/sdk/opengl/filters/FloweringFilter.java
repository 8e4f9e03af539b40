/*
 * TimeFilter that runs the flowering fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class FloweringFilter extends TimeFilter {
    public FloweringFilter() {
        super(VERTEX_SHADER, R.raw.flowering_fragment_shader);
    }
}
