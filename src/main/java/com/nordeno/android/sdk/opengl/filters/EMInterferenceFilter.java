/*
 * TimeFilter that runs the em interference fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class EMInterferenceFilter extends TimeFilter{

    public EMInterferenceFilter() {
        super(VERTEX_SHADER, R.raw.em_interference_fragment_shader);
    }
}
