/*
 * Preset overlay using the northernlights raw image at 0.5 mix, with contrast 1.8, saturation 1.2
 * and brightness -0.1.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class NorthernLightsFilter extends OverlayCSBFilter {
    public NorthernLightsFilter(){
        super(R.raw._overlay_northernlights);

        setInitialContrast(1.8f);
        setInitialSaturation(1.2f);
        setInitialBrightness(-0.1f);
        setMixPercent(0.5f);
    }

}
