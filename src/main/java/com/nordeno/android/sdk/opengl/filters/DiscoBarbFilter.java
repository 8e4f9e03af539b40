/*
 * Preset overlay using the discobar raw image at 0.4 mix, with contrast 2, saturation 1 and
 * brightness 0.1.
 */
package com.nordeno.android.sdk.opengl.filters;

import com.nordeno.android.sdk.R;

public class DiscoBarbFilter extends OverlayCSBFilter {
    public DiscoBarbFilter(){
        super(R.raw._overlay_discobar);

        setInitialContrast(2.0f);
        setInitialSaturation(1.f);
        setInitialBrightness(0.1f);
        setMixPercent(0.4f);
    }
}
