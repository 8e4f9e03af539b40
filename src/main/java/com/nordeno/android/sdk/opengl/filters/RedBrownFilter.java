/*
 * Preset overlay using the redbrown raw image at 0.55 mix, with contrast 2, saturation 1 and
 * brightness 0.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class RedBrownFilter extends OverlayCSBFilter {
    public RedBrownFilter(){
        super(R.raw._overlay_redbrown);

        setInitialContrast(2.0f);
        setInitialSaturation(1.f);
        setInitialBrightness(0.0f);
        setMixPercent(0.55f);
    }

}
