/*
 * A bottom or side picker panel that lets the user choose a filter, a video effect or a border,
 * with a color picker for borders. Calls to show, setMode or the tab buttons pick a mode, which
 * fills the shared items list from the SDK packs and refreshes the FiltersAdapter. Item taps
 * record the current selection per mode, send a tracking event and pass the icon to the
 * FiltersListener, while color picker callbacks are passed on the same way. setConfiguration must
 * be called before show, setIconsRotation or setLandscape, since they read editToolsConfig when
 * they decide which tab buttons to show.
 */
package com.nordeno.android.sdk.ui.views;

import android.animation.LayoutTransition;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.adapters.FiltersAdapter;
import com.nordeno.android.sdk.helpers.AnimationsHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.models.EditToolsConfig;
import com.nordeno.android.sdk.models.PackFile;
import com.nordeno.android.sdk.models.PackIconImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class FiltersPickerView extends LinearLayout implements FiltersAdapter.OnItemClickListener, View.OnClickListener, ColorPickerView.ColorGradientListener {
    /**
     * Backing list owned by this view and handed to the adapter once in init, so it is cleared and
     * refilled in place rather than replaced.
     */
    private ArrayList<PackIconImage> items = new ArrayList<>();
    private RecyclerView gridItems;
    private FiltersListener listener;
    private FiltersAdapter adapter;
    private LinearLayoutManager layoutManager;
    private View buttonsLayout;
    private View borders, filters, effects;
    /**
     * Names of the last chosen item per mode, used to mark the selected icon again when the user
     * returns to that mode.
     */
    private String selectedBorder, selectedEffect, selectedFilter;

    private boolean rotated, landscape;
    private Modes mode = Modes.FILTERS;

    private int trackingCategory;
    private EditToolsConfig editToolsConfig;
    private boolean video;
    private ColorPickerView borderColorPicker;
    private int borderDefaultColor;


    /**
     * Only quarter turns of 90 or 270 count as rotated; for example 180 leaves rotated false and
     * the tab buttons can show again.
     */
    public void setIconsRotation(int iconsRotation) {
        if ((iconsRotation == 90) || (iconsRotation == 270)) {
            rotated = true;
        } else {
            rotated = false;
        }

        toggleButtons();

        adapter.setRotation(iconsRotation);
        adapter.notifyDataSetChanged();
    }

    /**
     * The three cases are checked in order, so rotation wins over landscape. A bottom margin is
     * used when rotated and a right margin in landscape, and the buttons are hidden in both.
     * Portrait clears both margins before the buttons are shown.
     */
    private void toggleButtons() {
        if (rotated) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridItems.getLayoutParams();
            params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.nordeno_medium_spacing);
            hideButtons();
        } else {
            if (landscape) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridItems.getLayoutParams();
                params.rightMargin = getResources().getDimensionPixelSize(R.dimen.nordeno_medium_spacing);
                hideButtons();
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridItems.getLayoutParams();
                params.bottomMargin = 0;
                params.rightMargin = 0;
                showButtons();
            }
        }
    }

    /**
     * The list scrolls across the panel's own orientation, so a horizontal panel at the right edge
     * holds a vertical list, and the reverse at the bottom.
     */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        if (landscape) {
            setGravity(Gravity.END);
            this.setOrientation(LinearLayout.HORIZONTAL);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        } else {
            setGravity(Gravity.BOTTOM);
            this.setOrientation(LinearLayout.VERTICAL);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }

        toggleButtons();
        adapter.notifyDataSetChanged();
    }

    private void hideButtons() {
        buttonsLayout.setVisibility(View.GONE);
        borders.setVisibility(View.GONE);
        effects.setVisibility(View.GONE);
        filters.setVisibility(View.GONE);
    }

    /**
     * Alpha marks the active tab at 1 and the others at 0.5. Effects appear only for video, and a
     * button whose feature is disabled is not made visible here but keeps whatever visibility it
     * had.
     */
    private void showButtons() {
        buttonsLayout.setVisibility(View.VISIBLE);
        borders.setAlpha(mode == Modes.BORDERS ? 1 : .5f);
        effects.setAlpha(mode == Modes.EFFECTS ? 1 : .5f);
        filters.setAlpha(mode == Modes.FILTERS ? 1 : .5f);
        if(editToolsConfig.enableFilters()) {
            filters.setVisibility(View.VISIBLE);
        }
        if(editToolsConfig.enableEffects() && video) {
            effects.setVisibility(View.VISIBLE);
        }
        if(editToolsConfig.enableBorders()) {
            borders.setVisibility(View.VISIBLE);
        }
    }

    public Modes getMode() {
        return mode;
    }

    /**
     * Setting the mode it already has does nothing, so the list is not rebuilt and no open event
     * is tracked again.
     */
    public void setMode(Modes mode) {
        if (this.mode != mode) {
            this.mode = mode;
            if (this.mode == Modes.BORDERS) {
                showBorders();
            } else if (mode == Modes.FILTERS) {
                showFilters();
            } else if (mode == Modes.EFFECTS){
                showEffects();
            }
        }
    }

    public enum Modes {BORDERS, EFFECTS, FILTERS}

    public FiltersPickerView(Context context) {
        super(context);
        init();
    }

    public FiltersPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FiltersPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Tab buttons start hidden and half transparent until show or toggleButtons decides which ones
     * to reveal.
     */
    private void init() {
        borderDefaultColor = getResources().getColor(R.color.nordeno_background_border_default);
        inflate(getContext(), R.layout.nordeno_view_filters_picker, this);
        this.setOrientation(LinearLayout.VERTICAL);
        setLayoutTransition(new LayoutTransition());
        setGravity(Gravity.BOTTOM);
        this.setBackgroundResource(android.R.color.transparent);
        this.setClickable(true);

        buttonsLayout = findViewById(R.id.nordeno_button_layout);
        borders = findViewById(R.id.nordeno_filters_borders);
        borders.setVisibility(View.GONE);
        borders.setOnClickListener(this);
        filters = findViewById(R.id.nordeno_filters_filters);
        filters.setVisibility(View.GONE);
        filters.setOnClickListener(this);
        effects = findViewById(R.id.nordeno_filters_effects);
        effects.setVisibility(View.GONE);
        effects.setOnClickListener(this);

        effects.setAlpha(.5f);
        filters.setAlpha(.5f);
        borders.setAlpha(.5f);

        // The RecyclerView setup is skipped in the layout editor, so adapter and layoutManager
        // stay null there.
        if (!isInEditMode()) {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            adapter = new FiltersAdapter(items);
            gridItems = (RecyclerView) findViewById(R.id.nordeno_filters_grid);
            gridItems.setHasFixedSize(true);
            gridItems.setLayoutManager(layoutManager);
            gridItems.setAdapter(adapter);
        }

        borderColorPicker = (ColorPickerView) findViewById(R.id.nordeno_border_color_picker);
        borderColorPicker.setColorGradientListener(this);
        borderColorPicker.toggleEyeDropper(false);
        borderColorPicker.setSelectedColor(borderDefaultColor);
        borderColorPicker.setVisibility(View.GONE);
    }

    /**
     * The first enabled mode wins, checked as filters, then effects for video only, then borders.
     * For example, with filters disabled and video false, borders open even if borders are
     * disabled. The mode is assigned directly instead of through setMode so the list is always
     * rebuilt, even when the mode did not change.
     */
    public void show(boolean camera) {
        trackingCategory = camera ? R.string.nordeno_category_camera : R.string.nordeno_category_tools;
        if(editToolsConfig.enableFilters()) {
            mode = Modes.FILTERS;
            showFilters();
        } else if(video && editToolsConfig.enableEffects()) {
            mode = Modes.EFFECTS;
            showEffects();
        } else {
            mode = Modes.BORDERS;
            showBorders();
        }

        toggleButtons();
    }

    /**
     * Only the effects and filters alphas are set here, because showItems dims the borders button.
     */
    private void showEffects() {
        borderColorPicker.setVisibility(View.GONE);
        TrackingHelper.trackEvent(trackingCategory, R.string.nordeno_event_open_effects);
        adapter.setSelectedIcon(selectedEffect);

        effects.setAlpha(1);
        filters.setAlpha(.5f);
        showItems(SDKApplication.getPacks().getEffects());
    }

    private void showFilters() {
        borderColorPicker.setVisibility(View.GONE);
        TrackingHelper.trackEvent(trackingCategory, R.string.nordeno_event_open_filters);
        adapter.setSelectedIcon(selectedFilter);
        filters.setAlpha(1);
        effects.setAlpha(.5f);
        showItems(SDKApplication.getPacks().getFilters());
    }

    /**
     * The list starts with an empty icon as its leading entry. Then each pack adds one icon whose
     * thumbnail and filename are both the pack URL, with positions counted from 0, so the first
     * pack gets 0 while the leading entry keeps the default position.
     */
    private void showItems(Collection<PackFile> effectsThumbnails) {
        items.clear();
        borders.setAlpha(.5f);
        int position = 0;
        items.add(new PackIconImage());
        for (PackFile pf : effectsThumbnails) {
            PackIconImage pii = new PackIconImage();
            pii.setThumbnail(pf.getPackUrl());
            pii.setFilename(pf.getPackUrl());
            pii.setName(pf.getName());
            pii.setPosition(position);
            items.add(pii);

            position++;
        }
        adapter.setBorders(false);

        // In landscape the list is reversed and scrolled to its end, so the leading entry sits at
        // the end of the vertical list. For example, [empty, A, B] becomes [B, A, empty] and the
        // scroll goes to index 2.
        if (landscape) {
            Collections.reverse(items);
            layoutManager.scrollToPosition(items.size() - 1);
        } else {
            layoutManager.scrollToPosition(0);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The border color picker fades in only in this mode, and the other show methods hide it
     * again.
     */
    private void showBorders() {
        AnimationsHelper.toggleAlphaView(borderColorPicker, 0, 1);
        TrackingHelper.trackEvent(trackingCategory, R.string.nordeno_event_open_borders);
        filters.setAlpha(.5f);
        effects.setAlpha(.5f);
        borders.setAlpha(1);
        adapter.setSelectedIcon(selectedBorder);

        Collection<PackFile> stamps = SDKApplication.getPacks().getBorders();
        items.clear();
        // Only the first border pack is used, and next() throws NoSuchElementException if there
        // are no border packs.
        PackFile tmp = stamps.iterator().next();

        PackIconImage pii = new PackIconImage();
        pii.setPosition(-1);
        items.add(pii);

        // Each pack item pairs with the thumbnail at the same index, so the thumbnails list must
        // be at least as long as the items list. Every border icon gets position -1.
        for (int i = 0; i < tmp.getItems().size(); i++) {
            pii = new PackIconImage();
            pii.setThumbnail(tmp.getThumbnails().get(i));
            pii.setFilename(tmp.getItems().get(i));
            pii.setPosition(-1);
            items.add(pii);
        }

        adapter.setBorders(true);
        if (landscape) {
            Collections.reverse(items);
            layoutManager.scrollToPosition(items.size() - 1);
        } else {
            layoutManager.scrollToPosition(0);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The adapter's click listener is wired only here, so taps do nothing until a listener has
     * been set.
     */
    public void setListener(FiltersListener listener) {
        this.listener = listener;
        adapter.setOnItemClickListener(this);
    }

    /**
     * After this the color callbacks are ignored through their null checks, and the adapter must
     * not be used until it is set up again.
     */
    public void removeListener() {
        this.listener = null;
        adapter.destroy();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The picker clears its listener on detach, so it is set again on each attach.
        borderColorPicker.setColorGradientListener(this);
    }

    @Override
    public void onItemClick(View view, PackIconImage icon, int position) {
        switch (mode) {
            case BORDERS:
                selectedBorder = icon.getName();
                if (selectedBorder != null) {
                    TrackingHelper.trackEvent(trackingCategory, R.string.nordeno_event_add_border, selectedBorder);
                } else {
                    borderColorPicker.setSelectedColor(borderDefaultColor);
                }

                adapter.setSelectedIcon(selectedBorder);
                break;
            case FILTERS:
                selectedEffect = null;
                selectedFilter = icon.getName();
                if (selectedFilter != null) {
                    TrackingHelper.trackEvent(trackingCategory, R.string.nordeno_event_add_filter, selectedFilter);
                }
                adapter.setSelectedIcon(selectedFilter);
                break;
            case EFFECTS:
                selectedFilter = null;
                selectedEffect = icon.getName();
                if (selectedEffect != null) {
                    TrackingHelper.trackEvent(trackingCategory, R.string.nordeno_event_add_effect, selectedEffect);
                }
                adapter.setSelectedIcon(selectedEffect);
                break;
        }
        adapter.notifyDataSetChanged();
        listener.onFilterSelected(icon);

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nordeno_filters_borders) {
            setMode(Modes.BORDERS);
        } else if (v.getId() == R.id.nordeno_filters_filters) {
            setMode(Modes.FILTERS);
        } else if (v.getId() == R.id.nordeno_filters_effects) {
            setMode(Modes.EFFECTS);
        }
    }

    /**
     * Callback for the host screen: the chosen icon, colors from the border picker, and a color
     * picked from the image.
     */
    public interface FiltersListener {
        void onFilterSelected(PackIconImage icon);
        void onColorSelected(int color);
        void onPickerColorSelected();
    }

    public void setConfiguration(EditToolsConfig editToolsConfig) {
        this.editToolsConfig = editToolsConfig;
    }

    @Override
    public void onColorSelected(int color) {
        if(listener != null) {
            listener.onColorSelected(color);
        }
    }

    @Override
    public void onPickerColorSelected() {
        if(listener != null) {
            listener.onPickerColorSelected();
        }
    }

    /**
     * Reads straight from the picker, so it returns the default border color until the user
     * changes it or setBorderColor is called.
     */
    public int getSelectedColor() {
        return borderColorPicker.getSelectedColor();
    }

    /**
     * Must be set before show, because it decides whether effects can be the opening mode and
     * whether their button can appear.
     */
    public void setVideo(boolean video) {
        this.video = video;
    }

    public boolean isVideo() {
        return video;
    }

    public void setBorderColor(int imageBorderColor) {
        borderColorPicker.setSelectedColor(imageBorderColor);
    }
}
