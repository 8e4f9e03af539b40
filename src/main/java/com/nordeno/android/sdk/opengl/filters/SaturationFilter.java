package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class SaturationFilter extends Filter {

    int uSaturation;
    /**
     * 1.0 leaves the colours unchanged, 0 gives grey.
     */
    float saturation = 1.0f;

    public SaturationFilter() {
        super(VERTEX_SHADER, R.raw.saturation_fragment_shader);
    }

    @Override
    public void onInit() {
        super.onInit();
        uSaturation = mShader.getHandle("saturation");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Pushes the stored saturation once initialized, so values set earlier still take effect.
        setSaturation(saturation);
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
        setFloat(uSaturation, saturation);
    }
}
