/*
 * A finger-painting view that records each finished touch stroke as a SavedPaintedPath with its
 * stroke width and color. On every onDraw it clears an offscreen bitmap the size of the screen,
 * paints the recorded strokes and then the stroke in progress into it, and draws that bitmap onto
 * the view. Touch events run through onTouchStart, onTouchMove and onTouchStop, which build the
 * current path and append it to a deque that undo pops from the end. That deque and the target
 * file path are what saveDrawing exports, loadDrawing replaces and the saved instance state
 * carries across recreation. Nothing is drawn until setCanDraw(true) is called.
 */
package com.nordeno.android.sdk.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.nordeno.android.sdk.helpers.FilesHelper;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.models.SavedPaintedPath;
import com.nordeno.android.sdk.models.SerializablePath;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.UUID;

public class DrawingView extends View {

    private static final String FILE = "file";
    private static final String PATHS = "paths";
    private static final String SUPER = "superState";

    /**
     * Filled with the UUID plus ".png", so each generated name has the form drawing_<uuid>.png.
     */
    private static final String DRAWING = "drawing_%1$s";

    /**
     * At zero, the >= test in onTouchMove passes for any sample, so every move point is added to
     * the path.
     */
    private static final float TOUCH_TOLERANCE = 0;
    /**
     * Last accepted touch point, used as the quadTo control point and as the end point of the
     * closing lineTo.
     */
    private float mX;
    private float mY;

    private Canvas mCanvas;
    private Bitmap mBitmap;
    private Paint mCurrentPaint;
    private Paint mBitmapPaint;
    private SerializablePath mCurrentPath;
    /**
     * Finished strokes in drawing order, with the newest last, which is the one undo removes.
     */
    private ArrayDeque<SavedPaintedPath> mDrawnPaths = new ArrayDeque<>();

    private OnDrawingListener listener;

    /**
     * Stroke count read by hasDrawing; it is raised and lowered together with every add, undo,
     * clear and load on mDrawnPaths.
     */
    private int pathsDrawn = 0;
    private boolean canDraw;

    private String file;

    public DrawingView(Context context) {
        super(context);
        initialize();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPER, super.onSaveInstanceState());
        bundle.putString(FILE, file);
        // The deque is copied into an ArrayList, the type onRestoreInstanceState casts it back to.
        bundle.putSerializable(PATHS, new ArrayList<>(mDrawnPaths));

        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            file = bundle.getString(FILE);
            // The nested View state replaces the bundle, so super receives the state it produced.
            state = bundle.getParcelable(SUPER);

            ArrayList<SavedPaintedPath> paths =
                (ArrayList<SavedPaintedPath>) bundle.getSerializable(PATHS);
            if (paths != null) {
                // The file path from the bundle is applied even when no stroke list was saved.
                loadDrawing(file, paths);
            }
            Log.e("KV", "RESTORE " + mDrawnPaths);

            invalidate();
        }

        super.onRestoreInstanceState(state);
    }

    /**
     * Called from every constructor; the canvas is created first, then a round-capped red stroke
     * paint 20 px wide.
     */
    public void initialize() {
        createNewCanvas();

        mCurrentPath = new SerializablePath();
        mCurrentPaint = new Paint();
        mCurrentPaint.setAntiAlias(true);
        mCurrentPaint.setDither(true);
        mCurrentPaint.setFilterBitmap(true);
        mCurrentPaint.setStyle(Paint.Style.STROKE);
        mCurrentPaint.setStrokeJoin(Paint.Join.ROUND);
        mCurrentPaint.setStrokeCap(Paint.Cap.ROUND);

        mCurrentPaint.setStrokeWidth(20);
        mCurrentPaint.setColor(Color.RED);

        mBitmapPaint = new Paint();
        mBitmapPaint.setAntiAlias(true);
        mBitmapPaint.setDither(true);
        mBitmapPaint.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            super.onDraw(canvas);
        } else {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            mCanvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);

            // Strokes are replayed in deque order, so later strokes paint over earlier ones.
            for (SavedPaintedPath spp : mDrawnPaths) {
                mCanvas.drawPath(spp.getPath(), spp.getPaint());
            }

            // The stroke still in progress goes on top, which shows it live while the finger
            // moves.
            mCanvas.drawPath(mCurrentPath, mCurrentPaint);

            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
        }
    }

    /**
     * Drops all strokes and resets the counter; the next onDraw rebuilds an empty bitmap.
     */
    public void clear() {
        mDrawnPaths.clear();
        pathsDrawn = 0;
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        invalidate();
        listener.onUpdate();
    }

    /**
     * With no strokes left only the redraw and the listener call happen.
     */
    public void undo() {
        if (mDrawnPaths.size() > 0) {
            mDrawnPaths.removeLast();
            pathsDrawn--;
        }

        invalidate();
        listener.onUpdate();
    }

    /**
     * Each call yields a new random name under the helper's destination folder.
     */
    private String getNewFile() {
        return FilesHelper.getDestinationVideoFolder() + "/"
            + String.format(DRAWING, UUID.randomUUID().toString() + ".png");
    }

    /**
     * The file path is created once and then reused, so repeated saves overwrite the same PNG;
     * paths is an output list that is emptied and filled with the current strokes, and the
     * returned path may not be fully written yet because the bitmap is saved on another thread.
     */
    public String saveDrawing(ArrayList<SavedPaintedPath> paths) {
        if (file == null) {
            file = getNewFile();
        }

        saveBitmap();

        paths.clear();
        paths.addAll(mDrawnPaths);

        return file;
    }

    /**
     * Strokes come only from paths; the bitmap file is not read, and the picture is rebuilt from
     * the strokes in onDraw.
     */
    public void loadDrawing(String drawing, ArrayList<SavedPaintedPath> paths) {
        mDrawnPaths.clear();
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        mDrawnPaths.addAll(paths);
        file = drawing;
        pathsDrawn = mDrawnPaths.size();
        invalidate();
    }

    /**
     * An existing canvas is only cleared; otherwise a bitmap is allocated, 100 by 100 in the
     * layout editor.
     */
    private void createNewCanvas() {
        if (mCanvas != null) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        } else {
            if (isInEditMode()) {
                mBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            } else {
                int width = ResourcesHelper.getScreenSize().x;
                int height = ResourcesHelper.getScreenSize().y;

                // Width and height are swapped to match the orientation, e.g. a screen reported as
                // 1080x1920 in landscape gives a 1920x1080 bitmap.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (height > width) {
                        int swap = width;
                        width = height;
                        height = swap;
                    }
                } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (width > height) {
                        int swap = width;
                        width = height;
                        height = swap;
                    }
                }

                mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            mCanvas = new Canvas(mBitmap);
        }

        mDrawnPaths.clear();
    }

    /**
     * Copies the saved PNG to a new random name and returns that path, or null when no file is set
     * yet; this view keeps its own file.
     */
    public String duplicate() {
        String file = null;
        if (!TextUtils.isEmpty(this.file)) {
            file = getNewFile();
            FilesHelper.copyFile(this.file, file);
        }
        return file;
    }

    /**
     * A copy of the bitmap is written on a new thread, so the caller is not blocked by file I/O
     * and onDraw can clear and repaint the bitmap meanwhile.
     */
    private void saveBitmap() {
        final Bitmap copy = mBitmap.copy(Bitmap.Config.ARGB_8888, false);
        Thread saveFile = new Thread(new Runnable() {
            @Override
            public void run() {
                saveBitmapBlocking(copy);
            }
        });

        saveFile.start();
    }

    private void saveBitmapBlocking(Bitmap bitmap) {
        // The file field is read when the thread runs, not when it was started.
        if (file != null) {
            File save = new File(file);
            FilesHelper.saveBitmap(bitmap, save.getAbsolutePath(), true);
        }
    }

    /**
     * Xfermode and alpha are reset first so an earlier eraser setting does not carry over;
     * transparent switches to CLEAR mode, which sets the pixels a stroke touches to transparent.
     */
    public void setColor(int color) {
        mCurrentPaint.setXfermode(null);
        mCurrentPaint.setAlpha(0xff);
        mCurrentPaint.setColor(color);
        if (color == Color.TRANSPARENT) {
            mCurrentPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
    }

    public void setSize(int size) {
        mCurrentPaint.setStrokeWidth(size);
    }

    private void onTouchStart(float x, float y) {
        // Each point goes both into the path geometry and, through addPoint, into the
        // SerializablePath.
        mCurrentPath.reset();
        mCurrentPath.moveTo(x, y);
        mCurrentPath.addPoint(x, y);

        mX = x;
        mY = y;

        invalidate();

        if (listener != null) {
            listener.onDrawingStarted();
        }
    }

    private void onTouchMove(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mCurrentPath.addPoint(x, y);
            // The previous point becomes the control point and the midpoint the end, which smooths
            // the line; from (0,0) to (10,20) the segment ends at (5,10).
            mCurrentPath.quadTo(mX, mY, (mX + x) / 2, (mY + y) / 2);
            mX = x;
            mY = y;
        }

        invalidate();

        if (listener != null) {
            listener.onDraw(x, y);
        }
    }

    private void onTouchStop() {
        // Joins the last midpoint to the last real touch point so the stroke reaches where the
        // finger lifted.
        mCurrentPath.lineTo(mX, mY);
        // Width and color are taken when the stroke ends, so changes made mid-stroke apply to the
        // whole stroke.
        savePathInUndoableQueue(
            new SavedPaintedPath(mCurrentPath, mCurrentPaint.getStrokeWidth(), mCurrentPaint.getColor()));
        // A fresh path keeps the next stroke from altering the one just saved.
        mCurrentPath = new SerializablePath();

        if (listener != null) {
            listener.onDrawingFinished();
        }
        invalidate();
    }

    private void savePathInUndoableQueue(SavedPaintedPath newSpp) {
        mDrawnPaths.addLast(newSpp);
        pathsDrawn++;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canDraw) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onTouchStart(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Batched intermediate samples are replayed in order, so fast strokes keep
                    // their shape, then the current point.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        onTouchMove(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    onTouchMove(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    onTouchStop();
                    invalidate();
                    break;
            }
        }
        // The view consumes every touch, even while drawing is off.
        return true;
    }

    public boolean hasDrawing() {
        return pathsDrawn > 0;
    }

    public boolean hasUndo() {
        return !mDrawnPaths.isEmpty();
    }

    public void setOnDrawingListener(OnDrawingListener listener) {
        this.listener = listener;
    }

    public void setCanDraw(boolean canDraw) {
        this.canDraw = canDraw;
    }

    /**
     * The live deque is returned, so changes to it alter what onDraw paints.
     */
    public ArrayDeque<SavedPaintedPath> getPaths() {
        return mDrawnPaths;
    }

    public interface OnDrawingListener {

        void onDrawingStarted();

        void onDrawingFinished();

        void onDraw(float x, float y);

        void onUpdate();
    }
}
