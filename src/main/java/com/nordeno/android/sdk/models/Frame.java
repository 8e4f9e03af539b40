/*
 * Editable state of one frame: an Album image built from a file path, FrameItem stickers, an
 * overlay, a drawing with its painted paths, background colour and alpha, and clip type, duration
 * and rotation. Instances are Serializable, with the blur bitmap kept out of serialization.
 * newFrame makes a copy that can be edited without touching the source, and isValidFrame tells
 * whether anything differs from a fresh frame. getPreview hands out a temp preview path on first
 * use.
 */
package com.nordeno.android.sdk.models;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.helpers.FilesHelper;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class Frame implements Serializable, Cloneable {

    private Album image;
    private ArrayList<FrameItem> items;
    private FrameItem overlay;
    private String flipbookFrame;
    private float duration;
    private ClipType type;
    /**
     * isValidFrame compares against these defaults (transparent is 0, alpha is 0.5), so changing
     * them means changing that check too.
     */
    private int background = Color.TRANSPARENT;
    private float backgroundAlpha = 0.5f;
    private boolean rotated;
    private String rotation;

    private String drawing;
    private ArrayList<SavedPaintedPath> drawingPaths = new ArrayList<>();
    /**
     * Transient, so after deserialization this is null and must be set again.
     */
    private transient Bitmap blurBitmap;
    private String preview;


    public String getRotation() {
        return rotation;
    }

    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    /**
     * One Image object serves as both image and thumbnail, so a later change to its source or
     * original shows in both. Only PICTURE clears rotation; other types keep the previous value.
     */
    public void setPath(String path, ClipType type) {
        image = new Album();
        Album.Image imageObject = new Album.Image();
        imageObject.setSource(path);
        image.setImage(imageObject);
        image.setThumbnail(imageObject);
        this.type = type;

        if (type == ClipType.PICTURE) {
            rotation = null;
        }
    }

    public String getFlipbookFrame() {
        return flipbookFrame;
    }

    public void setFlipbookFrame(String flipbookFrame) {
        this.flipbookFrame = flipbookFrame;
    }


    /**
     * Needs an image: on a new frame or after removeAlbumImage this throws NullPointerException.
     */
    public String getPath() {
        return image.getImage().getSource();
    }

    public String getOriginalPath() {
        return image.getImage().getOriginal();
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public ClipType getType() {
        return type;
    }

    public void setType(ClipType type) {
        this.type = type;
    }

    public boolean isRotated() {
        return rotated;
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    public enum ClipType {
        VIDEO,
        PICTURE,
        GIF,
        NONE
    }

    public Frame() {
        items = new ArrayList<>();
    }

    /**
     * Copy whose items, drawing paths and image paths are independent of this frame; other fields
     * stay shallow from clone().
     */
    public Frame newFrame() {
        Frame newFrame;
        try {
            // Paths are copied with the SavedPaintedPath copy constructor before cloning, since
            // the clone would otherwise share the same list.
            ArrayList<SavedPaintedPath> tempList = new ArrayList<>();
            for (SavedPaintedPath path : drawingPaths) {
                tempList.add(new SavedPaintedPath(path));
            }

            // Object.clone is shallow: at this point the copy shares items, drawingPaths, overlay
            // and image with this frame.
            newFrame = (Frame) this.clone();

            // A new list of newItem results, so adding or removing stickers on one frame leaves
            // the other frame's list alone.
            newFrame.setItems(new ArrayList<FrameItem>());
            for (FrameItem item : items) {
                newFrame.getItems().add(item.newItem());
            }

            Log.e("KV", "OLD " + this.drawingPaths);
            Log.e("KV", "NEW " + newFrame.getDrawingPaths());

            // This frame takes a fresh list first, leaving the shared one to the copy.
            // setDrawingPaths clears its target before filling it, so without this step it would
            // also empty this frame's paths.
            drawingPaths = new ArrayList<>(drawingPaths);
            newFrame.setDrawingPaths(new ArrayList<>(tempList));

            Log.e("KV", "OLD " + this.drawingPaths);
            Log.e("KV", "NEW " + newFrame.getDrawingPaths());
            // Drops the shared preview path so the copy gets its own temp file from getPreview.
            newFrame.setPreview(null);

            // The clone gets image paths of its own, so cropping it leaves this frame as it is. A
            // cropped picture is copied too, since the next crop of either frame deletes it.
            if (image != null) {
                String original = getOriginalPath();
                // setPath also replaces the Album shared by clone, and for a PICTURE it clears the
                // copy's rotation; without an original, both frames point to the same file.
                newFrame.setPath(original == null ? getPath() : FilesHelper.getNewTempPictureName(), type);
                newFrame.getAlbumImage().getImage().setOriginal(original);
                if (original != null) {
                    FilesHelper.copyFile(getPath(), newFrame.getPath());
                }
            }

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            newFrame = new Frame();
        }
        return newFrame;
    }


    public Album getAlbumImage() {
        return image;
    }

    public void setAlbumImage(Album nordenoImage) {
        this.image = nordenoImage;
    }

    public void removeAlbumImage() {
        this.image = null;
    }

    public ArrayList<FrameItem> getItems() {
        return items;
    }

    /**
     * Private; only newFrame swaps the list, while callers change it through the add and remove
     * methods or the live getItems list.
     */
    private void setItems(ArrayList<FrameItem> items) {
        this.items = items;
    }

    public void addItem(FrameItem item) {
        items.add(item);
    }

    /**
     * The index must be from 0 to the current size, or ArrayList throws IndexOutOfBoundsException.
     */
    public void addItem(int i, FrameItem item) {
        items.add(i, item);
    }

    /**
     * Removes only the first element equal to item, if there is one.
     */
    public void removeItem(FrameItem item) {
        items.remove(item);

    }

    public void clearItems() {
        items.clear();
    }

    public FrameItem getOverlay() {
        return overlay;
    }

    public void setOverlay(FrameItem overlay) {
        this.overlay = overlay;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int background) {
        this.background = background;
    }

    public float getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(float backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    /**
     * True once anything differs from a new frame. drawingPaths, type, duration and rotation are
     * not checked, so a frame holding only painted paths and no drawing string counts as empty.
     */
    public boolean isValidFrame() {
        return image != null || items.size() != 0 || overlay != null
                || background != 0 || backgroundAlpha != 0.5f
                || drawing != null;

    }

    public boolean isAnimated() {
        return image != null && image.isGIF();
    }

    public boolean isVideo() {
        return image != null && image.isVideo();
    }

    public String getDrawing() {
        return drawing;
    }

    public void setDrawing(String drawing) {
        this.drawing = drawing;
    }

    /**
     * Always false, whatever the overlay holds.
     */
    public boolean hasAnimatedOverlays() {
        return false;
    }

    /**
     * Largest duration among animated items, or 0 when none is animated; with animated items of
     * 1200 and 800 it returns 1200 and ignores a non-animated item of 5000.
     */
    public long getDurationLongestGif() {
        long duration = 0;
        for (FrameItem sticker : items) {
            if (sticker.isAnimated() && sticker.getDuration() > duration) {
                duration = sticker.getDuration();
            }
        }
        return duration;
    }

    /**
     * Picks one temp path on first call and keeps returning it until setPreview changes it;
     * setPreview(null) makes the next call pick a new one.
     */
    public String getPreview() {
        if (preview == null) {
            preview = FilesHelper.getFramePreviewTempFile();
        }
        return preview;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    public ArrayList<SavedPaintedPath> getDrawingPaths() {
        return drawingPaths;
    }

    /**
     * Copies into the frame's own list instead of keeping the argument; passing getDrawingPaths()
     * itself clears that list before addAll, leaving it empty.
     */
    public void setDrawingPaths(ArrayList<SavedPaintedPath> drawingPaths) {
        this.drawingPaths.clear();
        this.drawingPaths.addAll(drawingPaths);
    }

    public Bitmap getBlurBitmap() {
        return blurBitmap;
    }

    public void setBlurBitmap(Bitmap blurBitmap) {
        this.blurBitmap = blurBitmap;
    }
}
