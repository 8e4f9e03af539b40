/*
 * Preset overlay using the marblesoda raw image at 0.5 mix, with contrast 2, saturation 1 and
 * brightness 0.1.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class MarbleSodaFilter extends OverlayCSBFilter {
    public MarbleSodaFilter(){
        super(R.raw._overlay_marblesoda);

        setInitialContrast(2.0f);
        setInitialSaturation(1.f);
        setInitialBrightness(0.1f);
        setMixPercent(0.5f);
    }
}
