/*
 * Preset overlay using the malibu raw image at 0.5 mix, with contrast 2, saturation 1 and
 * brightness 0.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class MalibuFilter extends OverlayCSBFilter {
    public MalibuFilter(){
        super(R.raw._overlay_malibu);

        setInitialContrast(2.0f);
        setInitialSaturation(1.f);
        setInitialBrightness(0.0f);
        setMixPercent(0.5f);
    }
}
