/*
 * Describes one pack asset by its filename, thumbnail, reaction image, size, duration and display
 * name. Its kind is judged by substring tests on the filename: font extensions, border or mask
 * folders, overlay folders, and sticker as whatever is left. The Typeface is created lazily from
 * the app's assets and is not serialized. getName derives a folder-plus-base-name label when none
 * was set. The SnapItem is used only as a fallback in the animation check when no filename is set.
 */
package com.nordeno.android.sdk.models;

import android.graphics.Typeface;

import com.nordeno.android.sdk.SDKApplication;
import com.nordeno.android.sdk.api.model.SnapItem;

import java.io.Serializable;

public class PackIconImage implements Serializable {

    public static final String TTF = ".ttf";
    public static final String OTF = ".otf";
    private static final String MASKS = "masks";
    private static final String BORDERS = "borders";
    private static final String OVERLAYS = "overlays";
    private String filename;
    private String thumbnail;
    private String reaction;
    private int position;
    private int imageResource;
    private long duration;
    private String name;
    /**
     * Transient, so after deserialization it is null and getTypeface loads it again from the
     * filename.
     */
    private transient Typeface typeface;
    private int width;
    private int height;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public boolean isFont() {
        // A typeface that was set counts as a font even if the filename has no font extension;
        // contains matches the extension anywhere in the path, not only at the end.
        return filename != null && (typeface != null || filename.contains(TTF) || filename.contains(OTF));
    }

    public boolean isBorder() {
        // The match can come from any part of the path, such as a folder name.
        return filename != null && (filename.contains(MASKS) || filename.contains(BORDERS));
    }

    public boolean isSticker() {
        // Catch-all kind; it is also true when filename is null, because all three other checks
        // then return false.
        return !isFont() && !isBorder() && !isOverlay();
    }

    public boolean isOverlay() {
        return filename != null ? filename.contains(OVERLAYS) : false;
    }

    public boolean isAnimated() {
        // When filename is set it alone decides, and snapItem is ignored; snapItem is consulted
        // only when filename is null, and neither present gives false.
        return filename != null ? filename.endsWith(".gif") : snapItem != null ? snapItem.getImage().endsWith(".gif") : false;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getReaction() {
        // Falls back to the thumbnail when no reaction was set.
        return reaction != null ? reaction : thumbnail;
    }

    public void setReaction(String reaction) {
        this.reaction = reaction;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int resource) {
        imageResource = resource;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getName() {
        // Example: "packs/bold/Title.ttf" gives "bold/Title". The path needs at least one "/" and
        // a "." in its last segment; otherwise indexing the split array or the substring call
        // throws.
        if (name == null && filename != null) {
            String[] separated = filename.split("/");
            String parentFolder = separated[separated.length - 2];
            String filenameWithExtension = separated[separated.length - 1];
            return parentFolder + "/" + filenameWithExtension.substring(0, filenameWithExtension.lastIndexOf("."));
        } else {
            return name;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public Typeface getTypeface() {
        // Loads from the application's assets, using the filename as the asset path, and caches
        // the result for later calls.
        if (typeface == null)
            typeface = Typeface.createFromAsset(SDKApplication.getContext().getAssets(), getFilename());
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public SnapItem getSnapItem() {
        return snapItem;
    }

    public void setSnapItem(SnapItem snapItem) {
        this.snapItem = snapItem;
    }

    private SnapItem snapItem;


}
