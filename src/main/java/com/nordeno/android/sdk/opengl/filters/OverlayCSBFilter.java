/*
 * Builds an overlay effect as one FilterGroup: an AlphaBlendFilter mixes an image over the input,
 * then a CSBFilter adjusts brightness, contrast and saturation. A resource or file given to a
 * constructor is only recorded, and the blend filter loads it in its onInit. Colour values live in
 * fields here and are copied into the CSB stage on every onRequestRender. This lets subclass
 * constructors set them before any GL setup.
 */
package com.nordeno.android.sdk.opengl.filters;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class OverlayCSBFilter extends FilterGroup {

    private AlphaBlendFilter alphaBlendFilter;
    private CSBFilter csbFilter;

    /**
     * Values never set stay neutral (brightness 0, contrast and saturation 1) and are still pushed
     * to csbFilter on every render.
     */
    private float brightness;
    private float contrast = 1.0f;
    private float saturation = 1.0f;


    /**
     * The blend stage is added before the CSB stage, so the colour adjustment applies to the
     * already blended result.
     */
    OverlayCSBFilter(){

        List<Filter> filters = new ArrayList<>();

        alphaBlendFilter = new AlphaBlendFilter();
        filters.add(alphaBlendFilter);

        csbFilter = new CSBFilter();
        filters.add(csbFilter);


        super.addFilters(filters);
        filters.clear();
    }

    public OverlayCSBFilter(String file){
        this();
        alphaBlendFilter.setBitmapFile(file);
    }

    public OverlayCSBFilter(final int resource){
        this();
        alphaBlendFilter.setBitmapResource(resource);
    }

    @Override
    public void onRequestRender() {
        // Copies all three values on each request. This replaces the CSB stage's own default
        // contrast of 1.2 with this field's 1.0 unless a preset sets contrast.
        csbFilter.setBrightness(brightness);
        csbFilter.setContrast(contrast);
        csbFilter.setSaturation(saturation);
        super.onRequestRender();
    }

    /**
     * Unlike the resource and file constructors, this one loads at once: setBitmap queues the
     * upload for the GL thread.
     */
    public OverlayCSBFilter(Bitmap bmp){
        this();
        alphaBlendFilter.setBitmap(bmp);
    }

    public void setBitmap(final int resource) {
        alphaBlendFilter.setBitmap(resource);
    }

    public void setBitmap(String file) {
        alphaBlendFilter.setBitmap(file);
    }

    public void setBitmap(Bitmap bitmap){
        alphaBlendFilter.setBitmap(bitmap);
    }

    /**
     * Forwarded to the blend filter immediately, unlike the colour values, which wait for a render
     * request.
     */
    public void setMixPercent (final float mix) {
        alphaBlendFilter.setMixPercent(mix);
    }

    // set values to csb filter only when drawing
    public void setInitialBrightness(final float brightness){
        this.brightness = brightness;
    }

    public void setInitialContrast(final float contrast){
        this.contrast = contrast;
    }

    public void setInitialSaturation(final float saturation){
        this.saturation = saturation;
    }
}
