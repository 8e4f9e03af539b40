/*
 * Chains a brightness, a contrast and a saturation filter, in that order, in one FilterGroup, and
 * forwards each setter to its own stage.
 */
package com.nordeno.android.sdk.opengl.filters;

import java.util.ArrayList;
import java.util.List;

public class CSBFilter extends FilterGroup {

    BrightnessFilter brightnessFilter;
    ContrastFilter contrastFilter;
    SaturationFilter saturationFilter;

    public CSBFilter(){
        // Stages start at their own defaults: brightness 0.0, contrast 1.2, and whatever
        // SaturationFilter uses.
        brightnessFilter = new BrightnessFilter();
        contrastFilter = new ContrastFilter();
        saturationFilter = new SaturationFilter();

        List<Filter> filters = new ArrayList<>();
        filters.add(brightnessFilter);
        filters.add(contrastFilter);
        filters.add(saturationFilter);
        super.addFilters(filters);
        filters.clear();
    }

    public void setBrightness(final float brightness){
        // Goes straight to the stage, which stores the value and sets its uniform.
        brightnessFilter.setBrightness(brightness);
    }

    public void setContrast(final float contrast){
        contrastFilter.setContrast(contrast);
    }

    public void setSaturation(final float saturation){
        saturationFilter.setSaturation(saturation);
    }



}
