/*
 * Immutable, Serializable set of edit tool switches; the no-argument constructor applies the
 * static defaults, and each getter returns its switch. Two switches differ: styles is also gated
 * by a fixed master switch, and themes is forced off.
 */
package com.nordeno.android.sdk.models;

import java.io.Serializable;

/**
 * Edit tools configuration feature toggle
 */
public class EditToolsConfig implements Serializable {

    private static final boolean STICKERS = true;
    private static final boolean OVERLAYS = true;
    private static final boolean TEXT = true;
    private static final boolean STYLES = true;
    private static final boolean DRAWING = true;
    private static final boolean EFFECTS = true;
    private static final boolean FILTERS = true;
    private static final boolean BORDERS = true;
    private static final boolean ENABLE_THEMES = false;
    private static final boolean THEMES = true;
    private static final boolean TRIM = true;
    private static final boolean CROP = true;
    /**
     * Master switch checked in enableStyles on top of the per-instance styles value.
     */
    private static final boolean ENABLE_STYLES = true;

    private final boolean stickers;
    private final boolean overlays;
    private final boolean text;
    private final boolean styles;
    private final boolean drawing;
    private final boolean effects;
    private final boolean filters;
    private final boolean borders;
    private final boolean themes;
    private final boolean trim;
    private final boolean crop;

    public EditToolsConfig() {
        // Argument order matches the eleven constructor parameters; THEMES is passed, but the
        // constructor does not read it.
        this(STICKERS, OVERLAYS, TEXT, STYLES, DRAWING, EFFECTS, FILTERS, BORDERS, THEMES, TRIM, CROP);
    }

    public EditToolsConfig(boolean stickers, boolean overlays, boolean text, boolean styles, boolean drawing, boolean effects, boolean filters, boolean borders, boolean themes, boolean trim, boolean crop) {
        this.stickers = stickers;
        this.overlays = overlays;
        this.text = text;
        this.styles = styles;
        this.drawing = drawing;
        this.effects = effects;
        this.filters = filters;
        this.borders = borders;
        // The themes argument is not read, so every instance stores false and enableThemes returns
        // false whatever is passed.
        this.themes = false;
        this.trim = trim;
        this.crop = crop;
    }

    public boolean enableStickers() {
        return stickers;
    }

    public boolean enableOverlays() {
        return overlays;
    }

    public boolean enableText() {
        return text;
    }

    /**
     * ENABLE_STYLES is a compile-time constant: while it is true the result equals the styles
     * switch, and if set to false it turns styles off for every instance.
     */
    public boolean enableStyles() {
        return ENABLE_STYLES && styles;
    }

    public boolean enableDrawing() {
        return drawing;
    }

    public boolean enableEffects() {
        return effects;
    }

    public boolean enableFilters() {
        return filters;
    }

    public boolean enableBorders() {
        return borders;
    }

    public boolean enableThemes() {
        return themes;
    }

    public boolean enableTrim() {
        return trim;
    }

    public boolean enableCrop() {
        return crop;
    }

}
