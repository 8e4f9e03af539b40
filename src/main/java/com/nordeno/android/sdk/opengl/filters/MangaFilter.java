/*
 * Renders the input through the manga fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class MangaFilter extends Filter{
    public MangaFilter(){
        super(VERTEX_SHADER, R.raw.manga_fragment_shader);
    }
}
