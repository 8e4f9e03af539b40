package com.nordeno.android.sdk.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image of a RemoteImageView. With fill space on, it takes the whole width it is offered and
 * a height that keeps the image's aspect ratio (within the height offered), scaling small images
 * up; otherwise it measures as a plain ImageView.
 */
public class MyImageView extends ImageView {

    private boolean fillSpace;

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * @param fillSpace true to fill the offered width keeping the aspect ratio
     */
    public void setFillSpace(boolean fillSpace) {
        this.fillSpace = fillSpace;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (!fillSpace || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height > maxHeight) {
            height = maxHeight;
            width = height * d.getIntrinsicWidth() / d.getIntrinsicHeight();
        }
        setMeasuredDimension(width, height);
    }
}
