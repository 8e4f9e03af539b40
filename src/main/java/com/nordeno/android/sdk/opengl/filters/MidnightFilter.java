/*
 * Preset overlay using the midnight raw image at 0.47 mix, with contrast 2, saturation 1 and
 * brightness -0.1.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class MidnightFilter extends OverlayCSBFilter {
    public MidnightFilter(){
        super(R.raw._overlay_midnight);

        setInitialContrast(2.0f);
        setInitialSaturation(1.f);
        setInitialBrightness(-0.1f);
        setMixPercent(0.47f);
    }
}
