/*
 * Shifts brightness through the brightness uniform of its fragment shader. The value, 0.0 by
 * default, is stored in a field. The handle is looked up in onInit and the value is sent in
 * onInitialized.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class BrightnessFilter extends Filter {

    public static final float BRIGHTNESS = 0.0f;

    int uBrightness;
    float brightness;

    public BrightnessFilter(){
        this(BRIGHTNESS);
    }

    public BrightnessFilter(float brightness) {
        super(VERTEX_SHADER, R.raw.brightness_fragment_shader);
        this.brightness = brightness;
    }

    @Override
    public void onInit() {
        super.onInit();
        uBrightness = mShader.getHandle("brightness");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Resends the stored value once uBrightness exists, so a level set before init is kept.
        setBrightness(brightness);
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
        setFloat(uBrightness, brightness);
    }

}
