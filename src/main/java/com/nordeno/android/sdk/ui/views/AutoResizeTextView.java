package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordeno.android.sdk.models.FrameItem;

import java.util.HashMap;

/**
 * Text of a canvas item. While auto-resize is on, adjustTextSize sets the largest text size at
 * which the text fits the box given by the layout params (less padding), with no word broken;
 * while it is off, the size set stays.
 */
public class AutoResizeTextView extends TextView {

    private boolean autoResize;
    private boolean sizeCache;
    /**
     * Fitted sizes by text and box, used while the size cache is on.
     */
    private final HashMap<String, Float> cachedSizes = new HashMap<>();
    private FrameItem item;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Takes the item's line spacing; a fixed-text item keeps its size.
     */
    public void setItem(FrameItem item) {
        this.item = item;
        setLineSpacing(item.getVerticalSpacing(), 1f);
    }

    public void setAutoResizeEnabled(boolean enabled) {
        autoResize = enabled;
    }

    /**
     * Turns the cache of fitted sizes on or off, empties it (the typeface may have changed) and
     * fits the current text again.
     */
    public void enableSizeCache(boolean enable) {
        sizeCache = enable;
        cachedSizes.clear();
        adjustTextSize(getText().toString());
    }

    /**
     * Fits the text to the box at once, when auto-resize is on. The box is read from the layout
     * params, so it may be called right after changing them, before a layout pass.
     */
    public void adjustTextSize(String text) {
        if (!autoResize || text.isEmpty() || (item != null && item.isFixedText())) return;

        ViewGroup.LayoutParams params = getLayoutParams();
        int width = (params != null && params.width > 0 ? params.width : getWidth()) - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = (params != null && params.height > 0 ? params.height : getHeight()) - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (width <= 0 || height <= 0) return;

        String key = text + '\n' + width + 'x' + height;
        Float size = sizeCache ? cachedSizes.get(key) : null;
        if (size == null) {
            size = fitTextSize(text, width, height);
            if (sizeCache) cachedSizes.put(key, size);
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * Binary search between 1 px and the box height.
     */
    private float fitTextSize(String text, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        String[] words = text.split("\\s+");
        float low = 1;
        float high = height;
        while (high - low > 0.5f) {
            float mid = (low + high) / 2;
            if (fits(paint, text, words, mid, width, height)) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return low;
    }

    private boolean fits(TextPaint paint, String text, String[] words, float size, int width, int height) {
        paint.setTextSize(size);
        for (String word : words) {
            if (paint.measureText(word) > width) return false;
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight() <= height;
    }
}
