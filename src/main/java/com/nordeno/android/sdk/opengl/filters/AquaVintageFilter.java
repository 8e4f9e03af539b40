/*
 * Preset overlay using the aquavintage raw image at 0.3 mix, with contrast 1.7, saturation 1 and
 * brightness 0.1.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class AquaVintageFilter extends OverlayCSBFilter {

    public AquaVintageFilter() {
        super(R.raw._overlay_aquavintage);

        setInitialContrast(1.7f);
        setInitialSaturation(1.f);
        setInitialBrightness(0.1f);
        setMixPercent(0.3f);
    }

}
