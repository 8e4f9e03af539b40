/*
 * Runs a drawing toolbar made of six brush-size views, an eraser toggle, an undo button and a
 * ColorPickerView. Its selection state is the current brush view and its pixel size, the erase
 * flag and the color held by the picker, and each click or picker callback changes that state,
 * repaints the brush previews and notifies the BrushesListener. The brush views are kept in
 * mBrushes in a fixed order, so a brush can be saved by its index and found again on restore.
 * Picker callbacks hide the brushes row while a color is being picked and show it again when
 * picking ends.
 */
package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordeno.android.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks from its own child views and color events from the picker, then passes the
 * results on to a single BrushesListener.
 */
public class BrushesView extends FrameLayout implements View.OnClickListener, ColorPickerView.ColorGradientListener {

    public interface BrushesListener {

        /**
         * The color picker was selected.
         */
        public void onPickerColorSelected();

        public void onUndoSelected();

        public void onBrushSizeChanged();

        public void onBrushColorChanged();

        /**
         * Eraser was selected.
         */
        public void onEraserSelected();

    }

    // Saved instance state
    private static final String BRUSH = "brush";
    /**
     * Holds the index of the current brush in mBrushes, not a view id.
     */
    private static final String BRUSH_VIEW = "brushView";
    private static final String COLOR = "color";
    private static final String ERASE = "erase";
    private static final String SUPER = "superState";

    // Listener
    private BrushesListener listener;

    // Selected brush.
    private ImageView mCurrentBrush;

    // Selected brush size.
    private int mCurrentBrushSize;

    // Brushes list.
    private List<View> mBrushes = new ArrayList<View>();

    // Color picker board.
    private ColorPickerView mColorPicker;

    // Eraser view.
    private ImageView mEraseView;

    // Whether is erase mode is activated.
    private boolean mEraseMode;

    // The layout that contains all the brushes.
    private View brushes;

    /**
     * Each constructor runs initialize(), so the layout and default selection exist before any
     * other method is called.
     */
    public BrushesView(Context context) {
        super(context);

        initialize();
    }

    public BrushesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public BrushesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    /**
     * Nests the superclass state under SUPER so that onRestoreInstanceState can hand exactly that
     * object back to the superclass.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPER, super.onSaveInstanceState());
        bundle.putInt(BRUSH, mCurrentBrushSize);
        bundle.putInt(BRUSH_VIEW, mBrushes.indexOf(mCurrentBrush));
        bundle.putInt(COLOR, mColorPicker.getSelectedColor());
        bundle.putBoolean(ERASE, mEraseMode);
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            // Falls back to -1 when the bundle has no brush size.
            mCurrentBrushSize = bundle.getInt(BRUSH, -1);
            // The color goes first, as choosing one leaves erase mode.
            mColorPicker.setSelectedColor(bundle.getInt(COLOR));
            mEraseMode = bundle.getBoolean(ERASE);
            // Repaints the brush view currently held in mCurrentBrush with the unselected look: a
            // transparent fill and a white stroke. Then the saved brush is selected, with the
            // eraser icon of the saved mode.
            resetBrush();
            // The index was taken from mBrushes on save and is looked up in the same fixed order
            // here, which brings back the same brush view.
            mCurrentBrush = (ImageView) mBrushes.get(bundle.getInt(BRUSH_VIEW));
            setColorBrush();
            // Unwraps the state before calling super, since View.onRestoreInstanceState rejects a
            // state object it did not produce.
            state = bundle.getParcelable(SUPER);
        }
        super.onRestoreInstanceState(state);
    }

    /**
     * Inflates the toolbar, wires the children and selects the default brush; in the layout editor
     * preview only the inflate, the picker wiring and the background run.
     */
    private void initialize() {
        inflate(getContext(), R.layout.nordeno_view_sdk_brushes, this);

        setBackgroundResource(android.R.color.transparent);

        // Colors picker.
        mColorPicker = (ColorPickerView) findViewById(R.id.nordeno_drawing_colors);
        mColorPicker.setColorGradientListener(this);
        // The picker's color is saved and restored here with the brush (COLOR). Restored on its
        // own after this view, it would leave the restored erase mode.
        mColorPicker.setSaveFromParentEnabled(false);

        // Kept so that the picker callbacks can hide and show the brushes row.
        brushes = findViewById(R.id.nordeno_drawing_brushes_layout);

        // Brushes.
        if (!isInEditMode()) {
            // Brush 0.
            View brush = findViewById(R.id.nordeno_drawing_brush_0);
            brush.setOnClickListener(this);
            // The order of these adds fixes each brush's index 0 to 5, which the saved BRUSH_VIEW
            // value relies on.
            mBrushes.add(brush);
            // Brush 1.
            brush = findViewById(R.id.nordeno_drawing_brush_1);
            brush.setOnClickListener(this);
            mBrushes.add(brush);
            // Brush 2.
            brush = findViewById(R.id.nordeno_drawing_brush_2);
            brush.setOnClickListener(this);
            mBrushes.add(brush);
            // Brush 3.
            brush = findViewById(R.id.nordeno_drawing_brush_3);
            brush.setOnClickListener(this);
            mBrushes.add(brush);
            // Brush 4.
            brush = findViewById(R.id.nordeno_drawing_brush_4);
            brush.setOnClickListener(this);
            mBrushes.add(brush);
            // Brush 5.
            brush = findViewById(R.id.nordeno_drawing_brush_5);
            brush.setOnClickListener(this);
            mBrushes.add(brush);

            // Eraser.
            mEraseView = (ImageView) findViewById(R.id.nordeno_drawing_erase);
            mEraseView.setOnClickListener(this);

            // Undo.
            View undoView = findViewById(R.id.nordeno_drawing_undo);
            undoView.setOnClickListener(this);

            // Select the default brush.
            mCurrentBrush = (ImageView) mBrushes.get(2);
            mCurrentBrushSize = getResources().getDimensionPixelSize(R.dimen.nordeno_brush_2);
            mEraseView.setImageResource(R.drawable.nordeno_ic_erase_unselected);
            mColorPicker.setSelectedColor(getResources().getColor(R.color.nordeno_brush_default));
            setColorBrush();
        }
    }

    public int getCurrentBrushSize() {
        return mCurrentBrushSize;
    }

    public int getCurrentBrushColor() {

        // In erase mode the picker color is ignored and Color.TRANSPARENT is returned.
        return mEraseMode ? Color.TRANSPARENT : mColorPicker.getSelectedColor();
    }

    /**
     * Gives the current brush preview the unselected look: a transparent fill with a white
     * outline. It must run before mCurrentBrush is replaced, or the old brush keeps its filled
     * look.
     */
    private void resetBrush() {
        // mutate() lets this preview's color change without changing other drawables that share
        // the same drawable state.
        GradientDrawable shapeDrawable = (GradientDrawable) mCurrentBrush.getDrawable().mutate();
        shapeDrawable.setColor(Color.TRANSPARENT);
        shapeDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.nordeno_xxsmall_spacing), Color.WHITE);
    }

    /**
     * Fills and outlines the current brush preview in one color: white normally, or
     * nordeno_brush_delete in erase mode. It also sets the eraser icon to match the mode and, in
     * erase mode, reports onEraserSelected.
     */
    private void setColorBrush() {
        int color = Color.WHITE;

        if (mEraseMode) {
            color = getResources().getColor(R.color.nordeno_brush_delete);
            mEraseView.setImageResource(R.drawable.nordeno_ic_erase_selected);

            listener.onEraserSelected();

        } else {
            mEraseView.setImageResource(R.drawable.nordeno_ic_erase_unselected);
        }

        GradientDrawable shapeDrawable = (GradientDrawable) mCurrentBrush.getDrawable().mutate();
        shapeDrawable.setColor(color);
        shapeDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.nordeno_xxsmall_spacing), color);
    }

    @Override
    public void onClick(View v) {
        // A brush click clears the old preview, swaps in the new brush and its dimension size,
        // reports the size change and then paints the new preview.
        if (v.getId() == R.id.nordeno_drawing_undo) {

            listener.onUndoSelected();

        } else if (v.getId() == R.id.nordeno_drawing_erase) {
            // Change the erase mode.
            mEraseMode = !mEraseMode;

            // Toggling the erase flag changes getCurrentBrushColor, which is why a color change is
            // reported after the repaint.
            setColorBrush();

            listener.onBrushColorChanged();

        } else if (v.getId() == R.id.nordeno_drawing_brush_0) {
            // Select the brush.
            resetBrush();
            mCurrentBrush = (ImageView) v;
            mCurrentBrushSize = getContext().getResources().getDimensionPixelSize(R.dimen.nordeno_brush_0);

            listener.onBrushSizeChanged();

            setColorBrush();

        } else if (v.getId() == R.id.nordeno_drawing_brush_1) {
            // Select the brush.
            resetBrush();
            mCurrentBrush = (ImageView) v;
            mCurrentBrushSize = getContext().getResources().getDimensionPixelSize(R.dimen.nordeno_brush_1);

            listener.onBrushSizeChanged();

            setColorBrush();

        } else if (v.getId() == R.id.nordeno_drawing_brush_2) {
            // Select the brush.
            resetBrush();
            mCurrentBrush = (ImageView) v;
            mCurrentBrushSize = getContext().getResources().getDimensionPixelSize(R.dimen.nordeno_brush_2);
            listener.onBrushSizeChanged();
            setColorBrush();

        } else if (v.getId() == R.id.nordeno_drawing_brush_3) {
            // Select the brush.
            resetBrush();
            mCurrentBrush = (ImageView) v;
            mCurrentBrushSize = getContext().getResources().getDimensionPixelSize(R.dimen.nordeno_brush_3);

            listener.onBrushSizeChanged();

            setColorBrush();

        } else if (v.getId() == R.id.nordeno_drawing_brush_4) {
            // Select the brush.
            resetBrush();
            mCurrentBrush = (ImageView) v;
            mCurrentBrushSize = getContext().getResources().getDimensionPixelSize(R.dimen.nordeno_brush_4);

            listener.onBrushSizeChanged();

            setColorBrush();

        } else if (v.getId() == R.id.nordeno_drawing_brush_5) {
            // Select the brush.
            resetBrush();
            mCurrentBrush = (ImageView) v;
            mCurrentBrushSize = getContext().getResources().getDimensionPixelSize(R.dimen.nordeno_brush_5);

            listener.onBrushSizeChanged();

            setColorBrush();
        }
    }

    /**
     * Only one listener is held, and setting another replaces it.
     */
    public void setBrushesListener(BrushesListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The picker clears its listener on detach, so it is set again on each attach.
        mColorPicker.setColorGradientListener(this);
    }

    /**
     * INVISIBLE, unlike GONE, keeps the brushes row's space, so the layout does not shift while
     * picking. Nothing happens when no listener is set.
     */
    @Override
    public void onPickerColorSelected() {
        if (listener != null) {
            brushes.setVisibility(INVISIBLE);
            listener.onPickerColorSelected();
        }
    }

    @Override
    public void onColorSelected(int color) {

        // Choosing a color always leaves erase mode, so the setColorBrush call below paints the
        // normal white preview and does not report onEraserSelected.
        if (mEraseMode) {
            mEraseMode = !mEraseMode;
            // Change the eraser view image.
            mEraseView.setImageResource(R.drawable.nordeno_ic_erase_unselected);
        }

        if (listener != null) {
            listener.onBrushColorChanged();
        }

        // The color argument goes unused, since the preview color comes from the erase flag alone.
        setColorBrush();
    }

    public void setSelectedColor(int selectedColor) {
        mColorPicker.setSelectedColor(selectedColor);
        // The picker color is set first, and the 0 passed on is ignored by onColorSelected.
        onColorSelected(0);
    }

    /**
     * Ends a picking session started by onPickerColorSelected: it shows the brushes row again,
     * lets the picker finish and reports a color change.
     */
    public void onPickerColorFinished() {
        brushes.setVisibility(VISIBLE);
        mColorPicker.onPickerColorFinished();
        
        if (listener != null) {
            listener.onBrushColorChanged();
        }
    }
}
