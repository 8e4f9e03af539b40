/*
 * Panel for picking stickers, overlays or themes to add to the current picture. Three selectors
 * switch the mode, a row of PackIconTab views lists the packs of that mode, and a grid below shows
 * the items of the chosen pack. Callers set an EditToolsConfig and a StickersListener, then call
 * show, which hides disabled selectors and opens the first visible one. Packs with a keyword load
 * remotely: the view asks the listener, and the result comes back through setSnapItemsResponse.
 * The grid adapter and the tab callbacks share the items list, which each switch clears and
 * refills before notifying the adapter.
 */
package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.adapters.ComposerStickersAdapter;
import com.nordeno.android.sdk.api.model.SnapItem;
import com.nordeno.android.sdk.api.model.SnapItemsResponse;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.helpers.TrackingHelper;
import com.nordeno.android.sdk.helpers.Utilities;
import com.nordeno.android.sdk.models.EditToolsConfig;
import com.nordeno.android.sdk.models.PackFile;
import com.nordeno.android.sdk.models.PackIconImage;
import com.nordeno.android.sdk.models.Theme;
import com.nordeno.android.sdk.models.Themes;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List of stamps to add to the current picture.
 */

public class StampsView extends LinearLayout implements ComposerStickersAdapter.OnItemClickListener, View.OnClickListener {

    /**
     * Snap items of this type, or for this platform, are skipped when a remote response becomes
     * grid items.
     */
    private static final String GIF = "gif";
    private static final String IOS = "ios";
    /**
     * Item name format, keyword then item id: keyword "cats" and id "12" give "cats/12".
     */
    private static final String IDENTIFIER = "%1$s/%2$s";

    /**
     * Current mode; onClick compares against it, so tapping the selector that is already open
     * neither reloads nor tracks again.
     */
    private Modes mode = Modes.STICKERS;
    private ComposerStickersAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Backing list for the grid adapter; it is changed in place and followed by
     * notifyDataSetChanged, never replaced, because the adapter was built with this instance.
     */
    private ArrayList<PackIconImage> items = new ArrayList<>();
    /**
     * Tab of the pack shown in the grid; null before any pack is chosen and after themes are
     * opened.
     */
    private PackIconTab selectedTab;
    private LinearLayout stickersPacks;
    private LinearLayout largeStickersPacks;
    private StickersListener listener;
    private View largeStickersPacksLayout;
    private View stickersSelector;
    private View overlaysSelector;
    private View stickersSelected;
    private View overlaysSelected;
    private EditToolsConfig editToolsConfig;
    private View themesSelector;
    private View themesSelected;

    public enum Modes{STICKERS, OVERLAYS, THEMES}

    public StampsView(Context context) {
        super(context);
        initialize();
    }

    public StampsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public StampsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    private void initialize() {
        inflate(getContext(), R.layout.nordeno_view_stamps, this);
        setOrientation(VERTICAL);
        setClickable(true);
        // The grid is wired only outside the layout editor, so in the editor adapter and
        // layoutManager stay null.
        if (!isInEditMode()){
            // Adapter and layout manager get the same column count, fixed at construction from
            // density and orientation.
            layoutManager = new GridLayoutManager(getContext(), getStampColumns());
            adapter = new ComposerStickersAdapter(items, getStampColumns());
            adapter.setOnItemClickListener(this);
            RecyclerView gridItems = (RecyclerView) findViewById(R.id.nordeno_stickers_grid);
            gridItems.setHasFixedSize(true);
            gridItems.setLayoutManager(layoutManager);
            gridItems.setAdapter(adapter);
            gridItems.setClipToPadding(true);
            int padding = getResources().getDimensionPixelOffset(R.dimen.nordeno_medium_spacing);
            // Top padding of action bar plus status bar height offsets the first grid row by that
            // amount, and with clipToPadding on, items are not drawn inside that padding.
            gridItems.setPadding(padding, Utilities.actionBarHeight + Utilities.statusBarHeight, padding, 0);
        }
        stickersPacks = (LinearLayout) findViewById(R.id.nordeno_stickers_packs);
        largeStickersPacks = (LinearLayout) findViewById(R.id.nordeno_large_stickers_packs);
        largeStickersPacksLayout = findViewById(R.id.nordeno_large_stickers_packs_layout);
        stickersSelector = findViewById(R.id.nordeno_stickers_selector);
        stickersSelector.setOnClickListener(this);
        overlaysSelector = findViewById(R.id.nordeno_overlays_selector);
        overlaysSelector.setOnClickListener(this);
        themesSelector = findViewById(R.id.nordeno_themes_selector);
        themesSelector.setOnClickListener(this);
        stickersSelected = findViewById(R.id.nordeno_stickers_selected);
        overlaysSelected = findViewById(R.id.nordeno_overlays_selected);
        themesSelected = findViewById(R.id.nordeno_themes_selected);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nordeno_stickers_selector){
            if (mode != Modes.STICKERS) {
                mode = Modes.STICKERS;
                showStickers();
            }
        } else if (v.getId() == R.id.nordeno_overlays_selector){
            if (mode != Modes.OVERLAYS) {
                mode = Modes.OVERLAYS;
                showOverlays();
            }
        } else if (v.getId() == R.id.nordeno_themes_selector){
            if (mode != Modes.THEMES) {
                mode = Modes.THEMES;
                TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_open_themes);
                showThemes();
            }
        }
    }

    public void show() {
        // Requires setConfiguration first. Selectors hidden here stay hidden, since nothing in
        // this view makes them visible again.
        if (!editToolsConfig.enableStickers()){
            stickersSelector.setVisibility(GONE);
        }
        if (!editToolsConfig.enableOverlays()){
            overlaysSelector.setVisibility(GONE);
        }
        if (!editToolsConfig.enableThemes()){
            themesSelector.setVisibility(GONE);
        }
        chooseLauncher();
    }

    private void chooseLauncher() {
        // Stickers come first, then overlays, then themes; with all three hidden no mode is
        // opened.
        if (stickersSelector.getVisibility() == VISIBLE) {
            mode = Modes.STICKERS;
            showStickers();
        } else if (overlaysSelector.getVisibility() == VISIBLE) {
            mode = Modes.OVERLAYS;
            showOverlays();
        } else if (themesSelector.getVisibility() == VISIBLE) {
            mode = Modes.THEMES;
            showThemes();
        }
    }

    private LinearLayout getLayoutForPacks(int items){
        // Picks either a row whose tabs share the width by weight or a scrolling row of
        // fixed-width tabs. With 120 px tabs and 10 packs, 1200 px exceeds a 1080 px view, so the
        // scrolling row is used. getMeasuredWidth is 0 before the first measure, so any non-empty
        // pack list with a positive tab width then gets the scrolling row.
        if (ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_tab_item_width) *
                items > getMeasuredWidth()){
            stickersPacks.setVisibility(View.GONE);
            largeStickersPacksLayout.setVisibility(View.VISIBLE);
            largeStickersPacks.setVisibility(View.VISIBLE);
            return largeStickersPacks;
        } else {
            stickersPacks.setVisibility(View.VISIBLE);
            largeStickersPacksLayout.setVisibility(View.GONE);
            largeStickersPacks.setVisibility(View.GONE);
            return stickersPacks;
        }
    }

    private void showStickers() {
        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_open_stickers);
        stickersSelected.setVisibility(VISIBLE);
        overlaysSelected.setVisibility(INVISIBLE);
        themesSelected.setVisibility(INVISIBLE);
        showItems(SDKApplication.getPacks().getPackStamps());
    }

    private void showOverlays() {
        TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_open_overlays);
        stickersSelected.setVisibility(INVISIBLE);
        overlaysSelected.setVisibility(VISIBLE);
        themesSelected.setVisibility(INVISIBLE);
        showItems(SDKApplication.getPacks().getPackOverlays());
    }

    /**
     * Rebuilds the pack row for the given collection and opens the first pack; an empty collection
     * leaves the row empty, and the grid keeps its previous items.
     */
    private void showItems(Collection<PackFile> stamps) {
        LinearLayout layout = getLayoutForPacks(stamps.size());
        layout.removeAllViews();
        int position = 0;
        PackIconTab firstItem = null;
        for (PackFile file : stamps) {
            PackIconTab tab = new PackIconTab(getContext());
            // Tabs in the fitting row get zero width and weight 1 so they split it evenly; the
            // scrolling row gets fixed-size tabs.
            if (layout == stickersPacks){
                tab.setFullSize();
                tab.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
                ((LayoutParams)tab.getLayoutParams()).weight=1;
            } else {
                tab.setFixedSize();
            }
            // showStampItems later copies this position onto each item of a local pack.
            tab.setPosition(position);
            tab.setData(file);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showStampItems((PackIconTab) v);
                }
            });
            layout.addView(tab);
            position++;
            if (firstItem == null) {
                firstItem = tab;
            }
        }
        largeStickersPacksLayout.scrollTo(0,0);
        if (firstItem != null) {
            // Opens the first pack unless its id matches the tab already selected, in which case
            // showStampItems does nothing and the grid keeps its items.
            showStampItems(firstItem);
        }
    }

    /**
     * Themes have no pack row: passing 0 to getLayoutForPacks always selects the fitting row,
     * which is then emptied. Dropping the selected tab means the next pack choice is never treated
     * as a repeat. Each theme becomes an item with its image, thumbnail and a running position.
     */
    @SuppressWarnings("ConstantConditions")
    private void showThemes() {
        LinearLayout layout = getLayoutForPacks(0);
        layout.removeAllViews();
        stickersSelected.setVisibility(INVISIBLE);
        overlaysSelected.setVisibility(INVISIBLE);
        themesSelected.setVisibility(VISIBLE);
        unSelect();
        selectedTab = null;
        items.clear();
        Themes themes = SDKApplication.getThemes();
        int i = 0;
        for (Theme theme : themes) {
            PackIconImage pii = new PackIconImage();
            pii.setFilename(theme.getImage().getSource());
            pii.setThumbnail(theme.getThumbnail().getSource());
            pii.setPosition(i++);
            items.add(pii);
        }
        adapter.notifyDataSetChanged();
    }

    public void showStampItems(PackIconTab tab){
        // Does nothing when the tab's pack id equals the selected one, ignoring case, so tapping
        // the open pack again neither reloads nor tracks.
        if (selectedTab == null || !tab.getFile().getId().equalsIgnoreCase(selectedTab.getFile().getId())) {
            TrackingHelper.trackEvent(R.string.nordeno_category_tools, R.string.nordeno_event_open_pack, tab.getFile().getName());
            unSelect();
            selectedTab = tab;
            selectedTab.setChecked(true);
            if (tab.getFile().getKeyword() != null) {
                // Keyword packs are fetched through the listener; the grid is emptied now and
                // refilled when setSnapItemsResponse is called.
                getSnapStickers(true, tab.getFile().getKeyword());
                items.clear();
                adapter.notifyDataSetChanged();
            } else {
                // Local packs are built at once from their file names, each item tagged with the
                // tab's position.
                layoutManager.scrollToPosition(0);
                items.clear();
                PackFile file = tab.getFile();
                for (String filename : file.getItems()) {
                    PackIconImage pii = new PackIconImage();
                    pii.setFilename(filename);
                    pii.setPosition(tab.getPosition());
                    items.add(pii);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void getSnapStickers(boolean cache, String keyword) {
        // Requires setStickersListener first; this view always passes true as the first argument.
        listener.onSnapStickerRequested(cache, keyword);
    }

    private void unSelect() {
        if (selectedTab != null) {
            selectedTab.setChecked(false);
        }
    }

    private int getStampColumns(){
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int columns;
        // Above 360 dpi in landscape gives 5 columns, other landscape 4, portrait 3: a 480 dpi
        // phone turned sideways gets 5, upright 3.
        if(metrics.densityDpi > 360 && isLandscape()) {
            columns = 5;
        } else {
            columns = isLandscape()? 4 : 3;
        }
        return columns;
    }

    private boolean isLandscape(){
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void setStickersListener(StickersListener listener){
        this.listener = listener;
    }

    @Override
    public void onItemClick(View itemView, PackIconImage sticker, int position) {
        // Grid taps go straight to the listener with the tapped item; the view and position are
        // not used.
        listener.onStickerSelected(sticker);
    }

    public void setSnapItemsResponse(SnapItemsResponse response) {
        // Items are labelled with the keyword of the tab selected when the response arrives. A
        // response that arrives after a local pack or themes were chosen is dropped.
        if (selectedTab == null || selectedTab.getFile().getKeyword() == null) {
            return;
        }
        String keyword = selectedTab.getFile().getKeyword();
        layoutManager.scrollToPosition(0);
        items.clear();
        for (SnapItem item : response.getItems()) {
            // Each kept item carries the keyword both on the snap item and in its name.
            if (!GIF.equalsIgnoreCase(item.getType()) && !IOS.equalsIgnoreCase(item.getPlatform())) {
                item.setKeyword(keyword);
                PackIconImage pii = new PackIconImage();
                pii.setName(String.format(IDENTIFIER, keyword, item.getId()));
                pii.setSnapItem(item);
                items.add(pii);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void setConfiguration(EditToolsConfig editToolsConfig){
        this.editToolsConfig = editToolsConfig;
    }

    public interface StickersListener {
        void onStickerSelected(PackIconImage sticker);
        void onSnapStickerRequested(boolean cache, String keyword);
    }
}
