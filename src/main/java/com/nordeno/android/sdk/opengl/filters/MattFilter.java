/*
 * Preset overlay using the matt raw image at 0.45 mix, with contrast 2, saturation 1 and
 * brightness -0.1.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class MattFilter extends OverlayCSBFilter {
    public MattFilter(){
        super(R.raw._overlay_matt);

        setInitialContrast(2.0f);
        setInitialSaturation(1.f);
        setInitialBrightness(-0.1f);
        setMixPercent(0.45f);
    }
}
