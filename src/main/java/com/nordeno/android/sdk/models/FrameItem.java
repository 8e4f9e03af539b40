/*
 * Holds the placement and look of one item on a frame: its center, size, rotation angle, alpha,
 * color filter and optional text settings, plus a PackIconImage whose filename decides whether the
 * item is a border, sticker, overlay or font. Size and center use -1 in their x field to mean
 * unset, so getSize and getCenter return null until a value is set. getPosition and getRect derive
 * the top-left corner and the bounding box from center and size. newItem gives a field-by-field
 * copy, so a copy shares the same PackIconImage and text objects.
 */
package com.nordeno.android.sdk.models;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.Gravity;

import java.io.Serializable;

public class FrameItem implements Serializable, Cloneable {

    private float angle = 0f;
    /**
     * -1 marks the size as unset; only sizeX is checked, so sizeY is never read as a marker.
     */
    private float sizeX = -1f;
    private float sizeY;
    /**
     * -1 marks the center as unset; getCenter checks only centerX, so a center whose x is exactly
     * -1 also reads as unset.
     */
    private float centerX = -1f;
    private float centerY;
    private PackIconImage packIconImage;
    private float alpha = 1f;

    private int colorFilter = 0;

    private CharSequence text;
    private float textSize = -1;
    private int textAlign = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

    private float verticalSpace = 0f;

    private boolean isFixedText = false;

    /**
     * Object.clone copies each field's value, so the new item points at the same PackIconImage and
     * CharSequence as this one. The class implements Cloneable, so the catch branch, which would
     * return an item with only default values, is not reached.
     */
    public FrameItem newItem() {
        FrameItem item;
        try {
            item = (FrameItem) this.clone();
        } catch (CloneNotSupportedException e) {
            item = new FrameItem();
        }
        return item;
    }

    public PackIconImage getPackIconImage() {
        return packIconImage;
    }

    public void setPackIconImage(PackIconImage packIconImage) {
        this.packIconImage = packIconImage;
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public PointF getSize() {
        // Builds a new PointF on each call, so changing the returned point does not change this
        // item.
        return sizeX == -1 ? null : new PointF(sizeX, sizeY);
    }

    /**
     * The PointF must not be null; its coordinates are copied out, not kept.
     */
    public void setSize(PointF size) {
        this.sizeX = size.x;
        this.sizeY = size.y;
    }

    public boolean isBorder() {
        return packIconImage != null && packIconImage.isBorder();
    }

    public boolean isSticker() {
        return packIconImage != null && packIconImage.isSticker();
    }

    public boolean isOverlay() {
        return packIconImage != null && packIconImage.isOverlay();
    }

    public int getColorFilter() {
        return colorFilter;
    }

    public void setColorFilter(int colorFilter) {
        this.colorFilter = colorFilter;
    }

    public boolean isFont() {
        return packIconImage != null && packIconImage.isFont();
    }

    public CharSequence getText() {
        return text;
    }

    public void setText(CharSequence text) {
        this.text = text;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public int getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(int textAlign) {
        this.textAlign = textAlign;
    }

    public PointF getCenter() {
        return centerX == -1 ? null : new PointF(centerX, centerY);
    }

    public void setCenter(PointF center) {
        this.centerX = center.x;
        this.centerY = center.y;
    }

    /**
     * Top-left corner from center minus half the size, for example center (100, 50) and size (40,
     * 20) give (80, 40). It does not check for the unset markers, so before setSize and setCenter
     * it computes with -1 and zero.
     */
    public PointF getPosition() {
        return new PointF(centerX - sizeX / 2, centerY - sizeY / 2);
    }

    public boolean isAnimated() {
        return packIconImage != null && packIconImage.isAnimated();
    }

    /**
     * Unlike the is* checks, this reads packIconImage without a null check, so the icon must be
     * set first.
     */
    public long getDuration() {
        return packIconImage.getDuration();
    }

    public float getVerticalSpacing() {
        return verticalSpace;
    }

    public void setVerticalSpacing(float space) {
        verticalSpace = space;
    }

    public boolean isFixedText() {
        return isFixedText;
    }

    public void setIsFixedText(boolean isFixedText) {
        this.isFixedText = isFixedText;
    }

    /**
     * Continuing the example above, the rectangle is (80, 40, 120, 60). getSize returns null while
     * the size is unset, so the size must be set before calling this.
     */
    public RectF getRect() {
        return new RectF(getPosition().x, getPosition().y, getPosition().x + getSize().x, getPosition().y + getSize().y);
    }
}
