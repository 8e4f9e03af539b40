/*
 * Collects a description of a captured or edited clip: its path and type, the camera settings
 * used, its size and dimensions, and the edits applied, such as borders, style, filter, stickers,
 * overlays, texts and drawings. Borders and style are built from plain values by their setters,
 * replaced on each call and set to null by the remove methods. The color and alpha updaters do
 * nothing when that edit is absent. Stickers, overlays, texts and drawings are kept in Items lists
 * that start empty. toString renders everything as a labeled, multi-line report, with each nested
 * item formatting its own indented lines. The nested classes are inner classes, so each one holds
 * a reference to this response.
 */
package com.nordeno.android.sdk.models;

import android.graphics.RectF;

import com.nordeno.android.sdk.ui.fragments.FullScreenCameraFragment;
import com.nordeno.android.sdk.ui.views.CameraGridView;

import java.io.Serializable;
import java.util.ArrayList;

public class SDKResponse implements Serializable {
    private String path;
    private Frame.ClipType type;

    private String cameraFilter;
    private Border cameraBorder;
    private FullScreenCameraFragment.FlashModes flash;
    private CameraGridView.GridModes grid;
    private FullScreenCameraFragment.TimerModes timer;
    private float zoom;

    private long size;
    private float length;
    private int width;
    private int height;
    private boolean frontCamera;
    private boolean fromCamera;

    /**
     * Created at construction, so the getters and add methods never meet a null list.
     */
    private Items<Sticker> stickers = new Items<>();
    private Items<Overlay> overlays = new Items<>();
    private Items<Text> texts = new Items<>();
    private Items<Drawing> drawing = new Items<>();
    private Border editBorder;
    private String editFilter;

    private Style style;
    private String theme;

    private boolean trimmed;
    private boolean cropped;

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Frame.ClipType getType() {
        return type;
    }

    public void setType(Frame.ClipType type) {
        this.type = type;
    }

    public String getCameraFilter() {
        return cameraFilter;
    }

    public void setCameraFilter(String cameraFilter) {
        this.cameraFilter = cameraFilter;
    }

    public Border getCameraBorder() {
        return cameraBorder;
    }

    public FullScreenCameraFragment.FlashModes getFlash() {
        return flash;
    }

    public void setFlash(FullScreenCameraFragment.FlashModes flash) {
        this.flash = flash;
    }

    public CameraGridView.GridModes getGrid() {
        return grid;
    }

    public void setGrid(CameraGridView.GridModes grid) {
        this.grid = grid;
    }

    public FullScreenCameraFragment.TimerModes getTimer() {
        return timer;
    }

    public void setTimer(FullScreenCameraFragment.TimerModes timer) {
        this.timer = timer;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public void setFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    public boolean isFromCamera() {
        return fromCamera;
    }

    public void setFromCamera(boolean fromCamera) {
        this.fromCamera = fromCamera;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public float getLength() {
        return length;
    }

    public void setLength(float length) {
        this.length = length;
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

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public Style getStyle() {
        return style;
    }

    public boolean isCropped() {
        return cropped;
    }

    public void setCropped(boolean cropped) {
        this.cropped = cropped;
    }

    public boolean isTrimmed() {
        return trimmed;
    }

    public void setTrimmed(boolean trimmed) {
        this.trimmed = trimmed;
    }

    public Border getEditBorder() {
        return editBorder;
    }

    public String getEditFilter() {
        return editFilter;
    }

    public void setEditFilter(String editFilter) {
        this.editFilter = editFilter;
    }

    public Items<Sticker> getStickers() {
        return stickers;
    }

    public Items<Overlay> getOverlays() {
        return overlays;
    }

    public Items<Text> getTexts() {
        return texts;
    }

    public Items<Drawing> getDrawing() {
        return drawing;
    }


    /**
     * Origin and Camera are printed as words chosen from fromCamera and frontCamera. Unset borders
     * and style print as "null". The drawing section comes last and has no trailing newline.
     */
    @Override
    public String toString() {
        return "\n" +
                "File: " + path + "\n" +
                "Type: " + type + "\n" +
                "Origin: " + (fromCamera ? "Camera" : "Gallery") + "\n" +
                "Camera Filter: " + cameraFilter + "\n" +
                "Camera Border: " + cameraBorder + "\n" +
                "Flash: " + flash + "\n" +
                "Grid: " + grid + "\n" +
                "Timer: " + timer + "\n" +
                "Camera: " + (frontCamera ? "Front" : "Back") + "\n" +
                "Zoom: " + zoom + "\n" +
                "Size: " + size + "\n" +
                "Length: " + length + "\n" +
                "Width: " + width + "\n" +
                "Height: " + height + "\n" +
                "Stickers: " + stickers + "\n" +
                "Overlays: " + overlays + "\n" +
                "Texts: " + texts + "\n" +
                "Theme: " + theme + "\n" +
                "Style: " + style + "\n" +
                "Cropped: " + cropped + "\n" +
                "Trimmed: " + trimmed + "\n" +
                "Edit Border: " + editBorder + "\n" +
                "Edit Filter: " + editFilter + "\n"+
                "Drawing: " + drawing;
    }

    /**
     * Replaces any existing camera border with a new one; setCameraBorderColor can change its
     * color later.
     */
    public void setCameraBorder(String name, String url, int color) {
        this.cameraBorder = new Border(name, url, color);
    }

    public void removeCameraBorder() {
        this.cameraBorder = null;
    }

    /**
     * Replaces any existing edit border; removeEditBorder sets it back to null.
     */
    public void setEditBorder(String name, String url, int color) {
        this.editBorder = new Border(name, url, color);
    }

    public void removeEditBorder() {
        this.editBorder = null;
    }

    /**
     * Style keeps its name fixed; only its alpha can change later, through setStyleAlpha.
     */
    public void setStyle(String name, float alpha) {
        this.style = new Style(name, alpha);
    }

    public void removeStyle() {
        this.style = null;
    }

    public void clearTexts() {
        texts.clear();
    }

    public void clearOverlays() {
        overlays.clear();
    }

    public void clearStickers() {
        stickers.clear();
    }

    /**
     * The rectangle's four edges are copied into the item when it is built, so later changes to
     * the RectF passed in do not affect what is stored; position must not be null.
     */
    public void addText(String name, String url, RectF position, float angle, int color, String text) {
        texts.add(new Text(name, url, position, angle, color, text));
    }

    public void addOverlay(String name, String url, RectF position, float angle, int color) {
        overlays.add(new Overlay(name, url, position, angle, color));
    }

    public void addSticker(String name, String url, RectF position, float angle) {
        stickers.add(new Sticker(name, url, position, angle));
    }

    /**
     * Does nothing when no edit border is set, so calling it before setEditBorder has no effect.
     */
    public void setEditBorderColor(int color) {
        if (editBorder != null) editBorder.setColor(color);
    }

    public void setStyleAlpha(float alpha) {
        if (style != null) style.setAlpha(alpha);
    }

    public void setCameraBorderColor(int color) {
        if (cameraBorder != null) cameraBorder.setColor(color);
    }

    public void clearDrawing() {
        drawing.clear();
    }

    /**
     * The points list is stored as given, not copied, so later changes to the caller's list show
     * up in this response.
     */
    public void addDrawing(ArrayList<float[]> points, float strokeWidth, int color) {
        drawing.add(new Drawing(points, strokeWidth, color));
    }

    /**
     * Each float[] is read at indexes 0 and 1 only, so every point array needs at least two
     * entries.
     */
    private class Drawing implements Serializable {
        final ArrayList<float[]> points;
        final float strokeWidth;
        final int color;

        Drawing(ArrayList<float[]> points, float strokeWidth, int color) {
            this.points = points;
            this.strokeWidth = strokeWidth;
            this.color = color;
        }

        public ArrayList<float[]> getPoints() {
            return points;
        }

        public float getStroke() {
            return strokeWidth;
        }

        public int getColor() {
            return color;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("\n");
            sb.append(SPACE);
            sb.append("Stroke: ");
            sb.append(strokeWidth);
            sb.append("\n");
            sb.append(SPACE);
            sb.append("Color: ");
            sb.append(color);
            sb.append("\n");
            sb.append(SPACE);
            sb.append("Points: ");
            // Prints each point as "x,y " on a single line; an empty list leaves the line as just
            // the label.
            for (float[] point : points) {
                sb.append(point[0]);
                sb.append(",");
                sb.append(point[1]);
                sb.append(" ");
            }
            return sb.toString();
        }
    }

    /**
     * Used by the inner classes' toString; SPACE indents nested lines under the outer report's
     * labels.
     */
    private final String BREAK = "\n";
    private final String SPACE = "\t\t";

    /**
     * The only nested type that is public; its alpha is mutable, while the name stays fixed after
     * construction.
     */
    public class Style implements Serializable {
        final String name;
        float alpha;

        Style(String name, float alpha) {
            this.name = name;
            this.alpha = alpha;
        }

        public String getName() {
            return name;
        }

        public float getAlpha() {
            return alpha;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        @Override
        public String toString() {
            return BREAK + SPACE +
                    "Name: " + name + BREAK + SPACE +
                    "Alpha: " + alpha;
        }
    }

    /**
     * The color is the only field that can change after construction, through the outer setters.
     */
    private class Border implements Serializable {
        final String name;
        final String url;
        int color;

        Border(String name, String url, int color) {
            this.name = name;
            this.url = url;
            this.color = color;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        @Override
        public String toString() {
            return BREAK + SPACE +
                    "Name: " + name + BREAK + SPACE +
                    "URL: " + url + BREAK + SPACE +
                    "Color: " + color;
        }
    }

    /**
     * Keeps the rectangle as four floats, and getRect builds a fresh RectF on each call.
     */
    class Sticker implements Serializable {
        final String name;
        final String url;
        final float left;
        final float top;
        final float right;
        final float bottom;
        final float angle;

        Sticker(String name, String url, RectF position, float angle) {
            this.name = name;
            this.url = url;
            this.left = position.left;
            this.top = position.top;
            this.right = position.right;
            this.bottom = position.bottom;
            this.angle = angle;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public RectF getRect() {
            return new RectF(left, top, right, bottom);
        }

        public float getAngle() {
            return angle;
        }

        @Override
        public String toString() {
            // The URL line is left out when url is null, so a sticker with no URL prints name,
            // position and angle only.
            return BREAK + SPACE +
                    "Name:" + name + BREAK +
                    (url != null ? (SPACE + "URL: " + url + BREAK) : "") +
                    SPACE +
                    "Position: " + getRect() + BREAK +
                    SPACE +
                    "Angle: " + angle;
        }
    }

    /**
     * Adds a color to Sticker; its report is the sticker lines followed by a color line.
     */
    class Overlay extends Sticker {
        final int color;

        Overlay(String name, String url, RectF position, float angle, int color) {
            super(name, url, position, angle);
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        @Override
        public String toString() {
            return super.toString() + BREAK + SPACE +
                    "Color: " + color;
        }
    }

    /**
     * Builds on Overlay, so its report shows name, URL, position, angle and color, then the text.
     */
    private class Text extends Overlay {
        final String text;

        Text(String name, String url, RectF position, float angle, int color, String text) {
            super(name, url, position, angle, color);
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        public String toString() {
            return super.toString() + BREAK + SPACE +
                    "Text: " + text;
        }
    }

    /**
     * toString appends each item and then BREAK, so two items give item, newline, item, newline,
     * and an empty list gives an empty string.
     */
    private class Items<T> extends ArrayList<T> {
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            for (T item : this) {
                sb.append(item);
                sb.append(BREAK);
            }
            return sb.toString();
        }
    }

}
