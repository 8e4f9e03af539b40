/*
 * Preset overlay using the barb raw image at 0.4 mix, with contrast 2, saturation 1 and brightness
 * 0.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class BarbFilter extends OverlayCSBFilter {

    public BarbFilter() {
        super(R.raw._overlay_barb);

        setInitialContrast(2.0f);
        setInitialSaturation(1.f);
        setInitialBrightness(0.0f);
        setMixPercent(0.4f);
    }

}
