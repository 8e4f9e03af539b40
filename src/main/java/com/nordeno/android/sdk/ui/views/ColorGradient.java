/*
 * Draws a rounded bar filled with a linear gradient over a fixed list of color stops, and reports
 * the color under the finger. onMeasure builds the shader once and decides whether the bar runs
 * across or down. onTouchEvent then turns the touch position along that axis into a fraction, and
 * calculateColor blends the two nearest stops and passes the result to the listener. The listener
 * is dropped on detach and must be set again after the view is attached anew.
 */
package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.nordeno.android.sdk.R;

/**
 * Color selector gradient.
 */
public class ColorGradient extends FrameLayout {

    /**
     * The stops are evenly spaced because LinearGradient gets a null positions array, and
     * calculateColor relies on the same spacing.
     */
    private final int[] mColors = new int[]{
            0xFFFF0000, 0xFFFF4D00, 0xFFFF8500, 0xFFFFD300, 0xFFFFF400,
            0xFFBDFF00, 0xFFA6FF00, 0xFF64FF00, 0xFF00FF42, 0xFF00FFB2,
            0xFF00FFE9, 0xFF00D3FF, 0xFF006FFF, 0xFF0101FF, 0xFF7B01FF,
            0xFFB12581, 0xFFFF0085};

    /**
     * limit is the touch length in pixels that maps to the whole gradient: the width or height
     * minus the stroke.
     */
    private int roundedCorner, strokeWidth, limit;
    private RectF gradientRect;
    private Shader gradientShader;
    private Paint mFillPaint, mStrokePaint;
    private boolean landscape = false;
    private ColorGradientListener listener;

    public ColorGradient(@NonNull Context context) {
        super(context);
        initialize();
    }

    public ColorGradient(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public ColorGradient(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        // FrameLayout skips onDraw by default, and this turns drawing back on.
        setWillNotDraw(false);
        strokeWidth = getResources().getDimensionPixelSize(R.dimen.nordeno_color_picker_stroke);
        roundedCorner = getResources().getDimensionPixelSize(R.dimen.nordeno_color_picker_corner);
        // Left and top are inset by half the stroke, so the white border, which is drawn centered
        // on the rect edge, stays inside the view. onMeasure fills in right and bottom.
        gradientRect = new RectF(strokeWidth / 2.0F, strokeWidth / 2.0F, 0, 0);

        mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mFillPaint.setStyle(Paint.Style.FILL);
        mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(strokeWidth);
        mStrokePaint.setColor(Color.WHITE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // Runs only on the first measure with a non-zero width, so later size changes keep the
        // first shader, orientation and limit.
        if (gradientShader == null && width > 0) {
            if (width > height) {
                limit = width - strokeWidth;
                landscape = false;
                gradientShader = new LinearGradient(0, 0, width, 0, mColors, null, Shader.TileMode.CLAMP);
            } else {
                limit = height - strokeWidth;
                landscape = true;
                // For the vertical bar the stops are reversed in place before the shader is built.
                // This keeps the drawn order and the indices used by calculateColor in step, and
                // it happens only once because the shader is built only once.
                reverse(mColors);
                gradientShader = new LinearGradient(0, 0, 0, height, mColors, null, Shader.TileMode.CLAMP);
            }

            gradientRect.bottom = height - strokeWidth;
            gradientRect.right = width - strokeWidth;
            mFillPaint.setShader(gradientShader);
        }
    }

    private void reverse(int[] array) {
        final int size = array.length;

        for (int i = 0; i < size/2; i++) {
            int temp = array[i];
            array[i] = array[size - 1 - i];
            array[size - 1 - i] = temp;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(gradientRect, roundedCorner, roundedCorner, mFillPaint);
        canvas.drawRoundRect(gradientRect, roundedCorner, roundedCorner, mStrokePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (landscape) {
            calculateColor(event.getY());
        } else {
            calculateColor(event.getX());
        }
        // Returning true keeps the move and up events of the gesture coming to this view, so
        // dragging updates the color continuously.
        return true;
    }

    private void calculateColor(float x) {
        if (x < 0) {
            x = 0;
        } else if (x > limit) {
            x = limit;
        }

        // The clamped position becomes a fraction from 0 to 1. For example, limit 320 and x 50
        // give 0.15625.
        x = x / limit;

        int color = 0;

        if (x == 0f) {
            color = mColors[0];
        } else if (x == 1f) {
            color = mColors[mColors.length - 1];
        } else {
            // Continuing the example with 17 stops: p = 0.15625 × 16 = 2.5, so i = 2 and p = 0.5,
            // which blends stops 2 and 3 halfway.
            float p = x * (mColors.length - 1);
            int i = (int) p;
            p -= i;

            // calculate gradient color
            int c0 = mColors[i];
            int c1 = mColors[i + 1];
            int a = ave(Color.alpha(c0), Color.alpha(c1), p);
            int r = ave(Color.red(c0), Color.red(c1), p);
            int g = ave(Color.green(c0), Color.green(c1), p);
            int b = ave(Color.blue(c0), Color.blue(c1), p);
            color = Color.argb(a, r, g, b);
        }

        if (listener != null) {
            listener.onColorSelected(color);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listener = null;
    }

    /**
     * Blends each channel linearly and rounds it. For example, s 0, d 255 and p 0.5 give 0 +
     * round(127.5) = 128.
     */
    private int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }

    public void setColorGradientListener(ColorGradientListener listener) {
        this.listener = listener;
    }

    public interface ColorGradientListener {
        /**
         * Called when a color has been selected.
         */
        void onColorSelected(int color);
    }
}
