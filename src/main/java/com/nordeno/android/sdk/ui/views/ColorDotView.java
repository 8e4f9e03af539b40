/*
 * Shows one selectable color swatch. setColor picks an image for the color, and getFilterColor
 * returns that color. The Checkable methods switch the inner image between two size dimensions.
 * Every constructor inflates the layout first, so setColor and the check methods can rely on the
 * image view existing.
 */
package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordeno.android.sdk.R;

/**
 * Create a colored circle.
 */
public class ColorDotView extends FrameLayout implements Checkable {

  private ImageView imageColor;
  private int color;
  private boolean checked;

  public ColorDotView(Context context) {
    this(context, null);
  }

  public ColorDotView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public ColorDotView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  protected void initialize() {
    inflate(getContext(), R.layout.nordeno_view_sdk_color_dot, this);
    imageColor = (ImageView) findViewById(R.id.nordeno_overlay_color);
    // Sets the starting size to the unselected dimension, because a newly built dot is not
    // checked.
    setChecked(false);
  }

    public void setColor(int color) {
        this.color = color;
        // Black and transparent each get their own image with any tint cleared. Every other color
        // tints the shared image, so a dot given a new color never keeps an old filter.
        switch (color) {
            case Color.BLACK:
                imageColor.setImageResource(R.drawable.nordeno_overlay_black);
                imageColor.clearColorFilter();
                break;
            case Color.TRANSPARENT:
                imageColor.setImageResource(R.drawable.nordeno_ic_no_color);
                imageColor.clearColorFilter();
                break;
            default:
                imageColor.setImageResource(R.drawable.nordeno_overlay_color);
                imageColor.setColorFilter(color);
                break;
        }


    }

  public int getFilterColor() {
    return color;
  }

  /**
   * Changes the image's layout params in place. requestLayout then makes the new size take effect
   * instead of waiting for some later layout pass.
   */
  private void updateSelection() {
    if (checked) {
      imageColor.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.nordeno_color_selected);
      imageColor.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.nordeno_color_selected);

    } else {
      imageColor.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.nordeno_color_unselected);
      imageColor.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.nordeno_color_unselected);
    }

    imageColor.requestLayout();
  }

  @Override
  public boolean isChecked() {
    return checked;
  }

  @Override
  public void setChecked(boolean checked) {
    this.checked = checked;
    updateSelection();
  }

  @Override
  public void toggle() {
    // Flips the state through the same resize path that setChecked uses.
    this.checked = !this.checked;
    updateSelection();
  }
}
