/*
 * TimeFilter that runs the chroma aberration fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class ChromaticAberrationFilter extends TimeFilter{
    public ChromaticAberrationFilter(){
        super(VERTEX_SHADER, R.raw.chroma_aberration_fragment_shader);
    }
}
