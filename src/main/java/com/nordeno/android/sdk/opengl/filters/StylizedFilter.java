package com.nordeno.android.sdk.opengl.filters;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * A style image blended over the input, then the user's filter, which is always the last child.
 * The blend starts at 0, so the input shows unchanged until a mix is set. The style image is kept
 * here and handed to the blend as a copy, so it survives a destroy and init of this filter.
 */
public class StylizedFilter extends FilterGroup {

    private final AlphaBlendFilter styleFilter;
    private Bitmap style;

    public StylizedFilter() {
        styleFilter = new AlphaBlendFilter();
        styleFilter.setMixPercent(0);

        List<Filter> filters = new ArrayList<>();
        filters.add(styleFilter);
        filters.add(new Filter());
        addFilters(filters);
    }

    /**
     * Puts filter in place of the last child; the replaced one is destroyed on the GL thread.
     */
    public void replaceFilter(Filter filter) {
        final Filter replaced = mFilters.get(mFilters.size() - 1);
        setFilter(mFilters.size() - 1, filter);
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                replaced.destroy();
            }
        });
    }

    /**
     * Sets the style image; this filter owns it from now on.
     */
    public void setBitmap(Bitmap bitmap) {
        clearBitmap();
        style = bitmap;
        setStyle();
    }

    /**
     * @param mix 0 shows the input only, 1 the style image only
     */
    public void setMixPercent(float mix) {
        styleFilter.setMixPercent(mix);
    }

    /**
     * Recycles the style image.
     */
    public void clearBitmap() {
        if (style != null) {
            style.recycle();
            style = null;
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        // The blend recycled its copy when it was destroyed.
        if (styleFilter.getBitmap() == null || styleFilter.getBitmap().isRecycled()) {
            setStyle();
        }
    }

    private void setStyle() {
        if (style != null && !style.isRecycled()) {
            styleFilter.setBitmap(style.copy(Bitmap.Config.ARGB_8888, false));
        }
    }
}
