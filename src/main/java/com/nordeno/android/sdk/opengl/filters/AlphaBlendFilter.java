/*
 * Blends an overlay image over the input in the alpha blend fragment shader. The mix fraction
 * defaults to 0.5, is held in a field, and is sent to the mixturePercent uniform once initialized.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class AlphaBlendFilter extends BitmapFilter {

    private static final float MIX = 0.5f;

    private int uMix;

    private float mix;


    AlphaBlendFilter () {
        this(MIX);
    }

    private AlphaBlendFilter(float mix) {
        super(VERTEX_SHADER, R.raw.alpha_blend_fragment_shader);
        this.mix = mix;
    }

    @Override
    public void onInit() {
        super.onInit();
        uMix = mShader.getHandle("mixturePercent");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-applies the stored mix now that uMix has been looked up, so a value set earlier still
        // reaches the shader.
        setMixPercent(mix);
    }

    void setMixPercent(final float mix) {
        this.mix = mix;
        setFloat(uMix, mix);
    }

    public float getMixPercent () {
        return this.mix;
    }

}
