/*
 * Shows a horizontal, scrollable row of ColorDotViews and treats at most one of them as the
 * selection. fillColors builds the row from color strings and fills a map from each color value to
 * its dot. setSelectedColor looks a dot up in that map, and clicks move the check to the tapped
 * dot. The listener only learns that the selection changed and reads the color through
 * getSelectedColor.
 */
package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.ResourcesHelper;

/**
 * Control the colors, which are loaded into a HorizontalScrollView.
 */
public class ColorsView extends HorizontalScrollView implements View.OnClickListener {
  private static final String SUPER = "superState";
  private static final String COLOR = "color";

  private ColorsViewListener listener;
  private LinearLayout layoutBackgroundColors;
  private ColorDotView selectedColorView;
  /**
   * Keyed by color value, so a color that appears twice keeps only the later dot.
   */
  private SparseArray<ColorDotView> colorViews = new SparseArray<>();

  public ColorsView(Context context) {
    super(context);
    initialize();
  }

  public ColorsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public ColorsView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    bundle.putParcelable(SUPER, super.onSaveInstanceState());
    // The color key is written only when a dot is selected, and onRestoreInstanceState tests for
    // that key.
    if (selectedColorView != null) {
      bundle.putInt(COLOR, selectedColorView.getFilterColor());
    }
    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      // The color is missing when no dot was selected. Opaque white (-1) is a color.
      boolean hasColor = bundle.containsKey(COLOR);
      int color = bundle.getInt(COLOR);
      state = bundle.getParcelable(SUPER);
      if (hasColor) {
        // setSelectedColor records the dot but does not check it; select() does that.
        setSelectedColor(color);
      }
    }
    super.onRestoreInstanceState(state);
  }

  private void initialize() {
    inflate(getContext(), R.layout.nordeno_view_sdk_colors, this);
    setHorizontalScrollBarEnabled(false);
    setOverScrollMode(View.OVER_SCROLL_NEVER);
    setClickable(true);
    layoutBackgroundColors = (LinearLayout) findViewById(R.id.nordeno_colors_layout);
  }

  /**
   * Each string goes through Color.parseColor, which throws IllegalArgumentException for a string
   * it cannot parse. firstView, when given, goes ahead of the parsed dots and becomes the
   * selection only if it is already checked. A parsed dot whose color equals selectedColor is
   * checked, selected and reported to the listener.
   */
  public void fillColors(String[] colors, ColorDotView firstView, int selectedColor) {
    layoutBackgroundColors.removeAllViews();

    if (firstView != null) {
      firstView.setOnClickListener(this);
      layoutBackgroundColors.addView(firstView);
      if (firstView.isChecked()) {
        selectedColorView = firstView;
      }
      colorViews.put(firstView.getFilterColor(), firstView);
    }
    for (int i = 0; i < colors.length; i++) {
      ColorDotView color = new ColorDotView(getContext());
      color.setColor(Color.parseColor(colors[i]));
      color.setOnClickListener(this);
      if (color.getFilterColor() == selectedColor) {
        color.setChecked(true);
        selectedColorView = color;
        if (listener != null) {
          listener.onColorSelected();
        }
      }
      colorViews.put(color.getFilterColor(), color);
      layoutBackgroundColors.addView(color);
    }

    if (selectedColorView != null) {
      scrollToColor();
    }
  }

  /**
   * Needs selectedColorView to be set. The check runs in a posted Runnable so that it reads the
   * dot's position after layout, and it is skipped in the layout editor.
   */
  public void scrollToColor() {
    if (!isInEditMode()) {
      selectedColorView.post(new Runnable() {
        @Override
        public void run() {
          // Scrolls only when the dot's left edge is past the screen width minus half the dot. For
          // example, a 1080-pixel screen and a dot 100 wide give 1030, so a dot at 1200 scrolls to
          // 1200 and one at 900 does not.
          if (selectedColorView.getLeft() > ResourcesHelper.getScreenSize().x - selectedColorView.getWidth() / 2) {
            smoothScrollTo(selectedColorView.getLeft(), 0);
          }
        }
      });
    }
  }

  @Override
  public void onClick(View v) {
    // Unchecks the previous dot first, so only the tapped one stays checked.
    unSelect();
    selectedColorView = (ColorDotView) v;
    selectedColorView.setChecked(true);
    if (listener != null) {
      listener.onColorSelected();
    }
  }

  public int getSelectedColor() {
    // Returns TRANSPARENT when nothing is selected, the same value a transparent dot returns.
    return selectedColorView != null ? selectedColorView.getFilterColor() : Color.TRANSPARENT;
  }

  public void setSelectedColor(int color) {
    // A color with no dot leaves the selection unchanged.
    ColorDotView colorView = colorViews.get(color, null);
    if (colorView != null) {
      unSelect();
      selectedColorView = colorView;
    }
  }

  public void setColorsViewListener(ColorsViewListener listener) {
    this.listener = listener;
  }

  public void unSelect() {
    if (selectedColorView != null) {
      selectedColorView.setChecked(false);
    }
  }

  public void select() {
    if (selectedColorView != null) {
      selectedColorView.setChecked(true);
    }
  }

  public interface ColorsViewListener {
    /**
     * Called when a color has been selected.
     */
    void onColorSelected();
  }
}
