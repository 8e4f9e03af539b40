/*
 * Renders the input through the money fragment shader with VERTEX_SHADER.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class MoneyFilter extends Filter {

    public MoneyFilter(){
        super(VERTEX_SHADER, R.raw.money_fragment_shader);
    }
}
