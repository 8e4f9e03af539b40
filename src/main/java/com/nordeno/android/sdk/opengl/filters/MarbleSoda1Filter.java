/*
 * Preset overlay using the marblesoda1 raw image at 0.43 mix, with contrast 2, saturation 1 and
 * brightness 0.1.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class MarbleSoda1Filter extends OverlayCSBFilter {
    public MarbleSoda1Filter(){
        super(R.raw._overlay_marblesoda1);

        setInitialContrast(2.0f);
        setInitialSaturation(1.f);
        setInitialBrightness(0.1f);
        setMixPercent(0.43f);
    }
}
