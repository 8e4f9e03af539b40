/*
 * TimeFilter that runs the image pool fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class ImagePoolFilter extends TimeFilter {
    public ImagePoolFilter() {
        super(VERTEX_SHADER, R.raw.image_pool_fragment_shader);
    }
}
