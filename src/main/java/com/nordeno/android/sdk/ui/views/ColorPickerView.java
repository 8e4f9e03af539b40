/*
 * Wraps a ColorGradient, a swatch and an eye-dropper button. Gradient touches arrive through
 * onColorSelected, which calls setSelectedColor to repaint the swatch and pass the color on to
 * this view's own listener. Tapping the dropper tells the listener and hides the gradient and the
 * dropper until onPickerColorFinished shows them again. The selected color survives state save and
 * restore in a Bundle.
 */
package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.nordeno.android.sdk.R;

/**
 * Manage a gradient color and show the selected color on the screen.
 */
public class ColorPickerView extends FrameLayout implements View.OnClickListener, ColorGradient.ColorGradientListener {
  private static final String SUPER = "superState";
  private static final String COLOR = "color";

  private View colorSelection, dropper;
  private ColorGradient colorGradient;
  private ColorGradientListener listener;
  private int selectedColor;

  public ColorPickerView(Context context) {
    super(context);
    initialize();
  }

  public ColorPickerView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
    initialize();
  }

  public ColorPickerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initialize();
  }

  private void initialize() {
    inflate(getContext(), R.layout.nordeno_view_color_picker, this);
    setWillNotDraw(false);
    colorSelection = findViewById(R.id.nordeno_color_picker_selection);
    colorGradient = (ColorGradient) findViewById(R.id.nordeno_color_picker_selector);
    colorGradient.setColorGradientListener(this);
    dropper = findViewById(R.id.nordeno_color_picker_dropper);
    dropper.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // Does nothing when no listener is set. Otherwise the listener is told first, and then the
    // gradient and the dropper are made INVISIBLE, so they keep their layout space.
    if (v.getId() == R.id.nordeno_color_picker_dropper && listener != null) {
      listener.onPickerColorSelected();
      colorGradient.setVisibility(View.INVISIBLE);
      dropper.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public void onColorSelected(int color) {
    setSelectedColor(color);
  }

  public void onPickerColorFinished() {
    colorGradient.setVisibility(View.VISIBLE);
    dropper.setVisibility(View.VISIBLE);
  }

  public void toggleEyeDropper(boolean show) {
    // GONE, unlike the INVISIBLE used in onClick, frees the dropper's layout space.
    dropper.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  public int getSelectedColor() {
    return selectedColor;
  }

  public void setSelectedColor(int selectedColor) {
    this.selectedColor = selectedColor;
    // The swatch background must be a GradientDrawable or this cast fails. setColor recolors that
    // drawable in place.
    GradientDrawable background = (GradientDrawable) colorSelection.getBackground();
    background.setColor(selectedColor);
    // Restored and programmatic colors also reach this line, so the listener hears of every
    // change, not only touches.
    if (listener != null) {
      listener.onColorSelected(selectedColor);
    }
  }

  public void setColorGradientListener(ColorGradientListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The gradient clears its listener on detach, so it is set again on each attach.
    colorGradient.setColorGradientListener(this);
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Only this view's own listener is cleared, and it must be set again after the view is
    // attached anew.
    this.listener = null;
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    Bundle bundle = new Bundle();
    // Wraps the parent state together with the color, so that onRestoreInstanceState can unwrap
    // both.
    bundle.putParcelable(SUPER, super.onSaveInstanceState());
    bundle.putInt(COLOR, selectedColor);
    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    if (state instanceof Bundle) {
      Bundle bundle = (Bundle) state;
      // The color is missing only from a state this view did not save. Opaque white (-1) is a
      // color.
      boolean hasColor = bundle.containsKey(COLOR);
      int color = bundle.getInt(COLOR);
      // The parent gets back its own state, not the Bundle.
      state = bundle.getParcelable(SUPER);
      if (hasColor) {
        // Goes through onColorSelected, which repaints the swatch and notifies any listener.
        onColorSelected(color);
      }
    }
    super.onRestoreInstanceState(state);
  }

  public interface ColorGradientListener {
    /**
     * Called when a color has been selected.
     */
    void onColorSelected(int color);

    void onPickerColorSelected();
  }
}
