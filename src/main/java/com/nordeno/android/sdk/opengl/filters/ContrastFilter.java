/*
 * Scales contrast through the contrast uniform of its fragment shader. The default is 1.2. The
 * value is stored, its handle is looked up in onInit, and it is sent in onInitialized.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class ContrastFilter extends Filter {

    public static final float CONTRAST = 1.2f;

    int uContrast;
    float contrast;

    public ContrastFilter() {
        this(CONTRAST);
    }

    public ContrastFilter(float contrast){
        super(VERTEX_SHADER, R.raw.contrast_fragment_shader);
        this.contrast = contrast;
    }

    @Override
    public void onInit() {
        super.onInit();
        uContrast = mShader.getHandle("contrast");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Resends the stored value now that uContrast has been looked up.
        setContrast(contrast);
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
        setFloat(uContrast, contrast);
    }
}
