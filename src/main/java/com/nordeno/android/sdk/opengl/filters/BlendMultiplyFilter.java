/*
 * BitmapFilter that combines its image with the input in the multiply blender fragment shader.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class BlendMultiplyFilter extends BitmapFilter {


    public BlendMultiplyFilter () {
        super(VERTEX_SHADER, R.raw.multiply_blender_fragment_shader);
    }
}
