/*
 * Shows a scrolling list of style thumbnails with a seek bar for how strongly the chosen style is
 * mixed in, and reports picks and mix changes to a StylesListener. The list is built on the first
 * show from the packs' styles, after an entry with no fields set; later show calls only scroll
 * back. setLandscape turns the list vertical, and a list built in landscape is reversed, so that
 * entry then sits at the end. Mix values reach the listener as seek bar progress divided by 1000.
 */
package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.adapters.StylesAdapter;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.models.PackFile;
import com.nordeno.android.sdk.models.PackIconImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class StylesPickerView extends LinearLayout implements StylesAdapter.OnItemClickListener, SeekBar.OnSeekBarChangeListener {

    private StylesAdapter adapter;
    private LinearLayoutManager layoutManager;
    private ArrayList<PackIconImage> items = new ArrayList<>();
    /**
     * Filename of the chosen style, which show copies from each pack's keyword; null means none,
     * and the adapter marks the matching icon.
     */
    private String selectedStyle;
    private AppCompatSeekBar styleAlpha;
    private StylesListener listener;
    /**
     * Read when the list is built and when scrolling to its start.
     */
    private boolean landscape;

    /**
     * Uses the layout manager and adapter created in init, which exist only outside the layout
     * editor. In landscape the seek bar and list sit side by side, with the list vertical.
     */
    public void setLandscape(boolean landscape) {
        this.landscape = landscape;
        if (landscape){
            setGravity(Gravity.END);
            setOrientation(HORIZONTAL);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        } else {
            setGravity(Gravity.BOTTOM);
            setOrientation(VERTICAL);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        }
        adapter.notifyDataSetChanged();
    }

    public StylesPickerView(Context context) {
        super(context);
        init();
    }

    public StylesPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StylesPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.nordeno_view_styles_picker, this);
        setOrientation(VERTICAL);
        setBackgroundResource(android.R.color.transparent);
        setClickable(true);
        if (!isInEditMode()){
            styleAlpha = (AppCompatSeekBar) findViewById(R.id.nordeno_style_mix_amount);
            styleAlpha.setOnSeekBarChangeListener(this);
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
            adapter = new StylesAdapter(items);
            RecyclerView gridItems = (RecyclerView) findViewById(R.id.nordeno_styles_grid);
            gridItems.setHasFixedSize(true);
            gridItems.setLayoutManager(layoutManager);
            gridItems.setAdapter(adapter);
        }
    }

    public void show(){

        if (items.size() != 0){
            scrollToStart();
        } else {
            Collection<PackFile> stylesThumbnails = SDKApplication.getPacks().getStyles();
            int i = 0;
            // This empty entry goes in first, so items is never empty afterwards and later show
            // calls take the scroll-only branch. Style positions start at 0, one behind their list
            // index.
            items.add(new PackIconImage());
            adapter.setSelectedIcon(selectedStyle);
            for (PackFile thumbnail : stylesThumbnails) {
                PackIconImage image = new PackIconImage();
                image.setThumbnail(thumbnail.getPackUrl());
                image.setFilename(thumbnail.getKeyword());
                image.setName(thumbnail.getName());
                image.setPosition(i);
                items.add(image);
                i++;
            }
            // In landscape the list is reversed once, here.
            if (landscape){
                Collections.reverse(items);
            }
            scrollToStart();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * In landscape the list, reversed when it was built, is scrolled to its last index.
     */
    private void scrollToStart(){
        if (landscape){
            layoutManager.scrollToPosition(items.size()-1);
        } else {
            layoutManager.scrollToPosition(0);
        }
    }

    public void setListener(StylesListener listener){
        this.listener = listener;
        // This view registers with the adapter only here, so item clicks reach onItemClick only
        // after setListener.
        adapter.setOnItemClickListener(this);
    }

    public void removeListener(){
        listener = null;
        adapter.destroy();
    }

    @Override
    public void onItemClick(View itemView, PackIconImage style, int position) {
        // Stores the filename, redraws the list so the adapter's mark moves, and sends the current
        // mix with the style: progress 500 gives 0.5.
        selectedStyle = style.getFilename();
        adapter.setSelectedIcon(selectedStyle);
        adapter.notifyDataSetChanged();
        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_add_style, style.getName());
        listener.onStyleSelected(style,styleAlpha.getProgress()/1000f);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires on every change, including changes made in code, on the same 1000 scale; nothing
        // is tracked here.
        listener.onStyleAlphaChanged(progress/1000f);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, progress divided by 10 is bucketed into a label for tracking. 400 gives 40,
        // in the band above 25 up to 50, so the mid label; 0 keeps the no-style label, and exactly
        // 1000 gives the full label.
        float mix = (float)seekBar.getProgress() / 10;
        String amount = ResourcesHelper.getString(R.string.nordeno_label_style_opacity_no_style);
        if (mix > 0 && mix <= 25){
            amount = ResourcesHelper.getString(R.string.nordeno_label_style_opacity_low);
        } else if (mix > 25  && mix <= 50 ){
            amount = ResourcesHelper.getString(R.string.nordeno_label_style_opacity_mid);
        } else if (mix > 50  && mix <= 75 ){
            amount = ResourcesHelper.getString(R.string.nordeno_label_style_opacity_high_mid);
        } else if (mix > 75  && mix < 100 ){
            amount = ResourcesHelper.getString(R.string.nordeno_label_style_opacity_high);
        } else if (mix == 100){
            amount = ResourcesHelper.getString(R.string.nordeno_label_style_opacity_full_style);
        }
        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_style_opacity, amount);
    }

    public void clearSelection() {
        // Clears the mark in the list without telling the listener.
        this.selectedStyle = null;
        adapter.setSelectedIcon(selectedStyle);
        adapter.notifyDataSetChanged();
    }

    public interface StylesListener {
        void onStyleSelected(PackIconImage style, float mix);
        void onStyleAlphaChanged(float mix);
    }
}
