/*
 * Records one drawn stroke as a SerializablePath with a stroke width and a color, and builds the
 * Paint that draws it on demand. The Paint is transient and cached, so after deserialization it is
 * rebuilt on the first getPaint call. getPath replays the points stored in the path before
 * returning it. A color of 0 turns the stroke into an eraser through the CLEAR transfer mode.
 */
package com.nordeno.android.sdk.models;

import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.Serializable;
import java.util.ArrayList;

public class SavedPaintedPath implements Serializable, Cloneable {


    private float stroke;
    private int color;

    private transient Paint mSavedPaint;
    private SerializablePath savedPath;

    public SavedPaintedPath(SerializablePath savedPath, float strokeWidth, int color) {
        // Copies the path, so later drawing on the caller's path does not reach this stroke.
        this.savedPath = new SerializablePath(savedPath);
        this.stroke = strokeWidth;
        this.color = color;
    }

    /**
     * Copies width, color and path but not the cached Paint, which the copy rebuilds lazily.
     */
    public SavedPaintedPath(SavedPaintedPath savedPaintedPath) {
        this.stroke = savedPaintedPath.stroke;
        this.color = savedPaintedPath.color;
        this.savedPath = new SerializablePath(savedPaintedPath.savedPath);
    }

    /**
     * The replay clears the stored points, so only the first call adds curves; after it, getPoints
     * returns an empty list.
     */
    public SerializablePath getPath() {
        savedPath.loadPathPointsAsQuadTo();
        return savedPath;
    }

    public Paint getPaint() {
        if (mSavedPaint == null) {
            mSavedPaint = new Paint();
            mSavedPaint.setAntiAlias(true);
            mSavedPaint.setDither(true);
            mSavedPaint.setFilterBitmap(true);
            mSavedPaint.setStyle(Paint.Style.STROKE);
            mSavedPaint.setStrokeJoin(Paint.Join.ROUND);
            mSavedPaint.setStrokeCap(Paint.Cap.ROUND);
            mSavedPaint.setStrokeWidth(stroke);
            mSavedPaint.setXfermode(null);
            mSavedPaint.setAlpha(255);
            // With color 0, CLEAR mode makes the stroke erase the pixels under it instead of
            // painting. Otherwise the stroke is drawn in the stored color. stroke and color are
            // set only in the constructors, so the cached Paint never goes stale.
            if (this.color == 0) {
                mSavedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            } else {
                mSavedPaint.setColor(this.color);
            }
        }
        return mSavedPaint;
    }

    public float getStroke() {
        return stroke;
    }

    public int getColor() {
        return color;
    }

    /**
     * Returns the path's live list, not a copy.
     */
    public ArrayList<float[]> getPoints() {
        return savedPath.getPoints();
    }
}
