package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.models.Frame;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Class used to display a preview of a gif frame
 */
public class FramePreviewView extends FrameLayout {
    /**
     * Frame object
     */
    private Frame frame;
    /**
     * Play button for gifs and movies
     */
    private View animated;
    /**
     * view to add borders to selected frame
     */
    private View selectionFrame;
    /**
     * image view with thumbnail
     */
    private RemoteImageView image;
    /**
     * image view with preview overlay
     */
    private ImageView overlay;
    /**
     * final size of frame
     */
    private int size;

    /**
     * default frame  {@inheritDoc}
     */
    public FramePreviewView(Context context) {
        this(context, null);
    }

    /**
     * frame with default style  {@inheritDoc}
     */
    public FramePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    /**
     * frame with style {@inheritDoc}
     */
    public FramePreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * initializes frame attributes
     */
    protected void initialize() {
        // The layout editor gets a fixed 100 px size instead of the dimension resource.
        if (isInEditMode()) {
            size = 100;
        } else {
            size = ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_frame_preview);
        }
        inflate(getContext(), R.layout.nordeno_view_frame_preview, this);

        image = (RemoteImageView) findViewById(R.id.nordeno_thumbnail);
        overlay = (ImageView) findViewById(R.id.nordeno_overlay);
        // The thumbnail is a still image: no progress bar, animation, placeholder or fade.
        image.setShowProgressBar(false);
        image.doNotPlayAnimation();
        image.setPlaceHolderResource(0);
        image.setEnableTransition(false);
        selectionFrame = findViewById(R.id.nordeno_preview_frame);
        selectionFrame.setVisibility(GONE);

        animated = findViewById(R.id.nordeno_play_button);
        animated.setVisibility(GONE);

        // The carousel drag shadow is built from this drawing cache, so it has to stay enabled.
        setDrawingCacheEnabled(true);
        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_LOW);
    }

    /**
     * sets data frame to object
     *
     * @param f frame object
     */
    public void setData(Frame f) {
        frame = f;
        // Resets the play button and image first, so nothing from earlier data stays when setData
        // is called again.
        animated.setVisibility(GONE);
        image.setImageDrawable(null);
        if (frame.getAlbumImage() != null) {
            if (frame.getAlbumImage().isVideo()) {
                animated.setVisibility(VISIBLE);
                // Video thumbnails are pulled from the video off the UI thread; the bitmap is
                // applied on the UI thread, unless setData has bound another frame since.
                new AsyncTask<Void, Void, Bitmap>() {
                    /**
                     * after image loaded {@inheritDoc}
                     * @param result Bitmap image
                     */
                    @Override
                    protected void onPostExecute(Bitmap result) {
                        super.onPostExecute(result);
                        if (result != null && frame == f) {
                            image.setImageBitmap(result);
                        }
                    }

                    /**
                     * loads image async
                     * {@inheritDoc}
                     */
                    @Override
                    protected Bitmap doInBackground(final Void... params) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        Bitmap bitmap = null;
                        try {
                            retriever
                                    .setDataSource(f.getAlbumImage().getThumbnail().getSource());
                            // Any failure, including a bad source, leaves the bitmap null, and
                            // onPostExecute then leaves the image empty.
                            bitmap = retriever.getFrameAtTime();
                        } catch (Exception ignore) {
                        } finally {
                            try {
                                retriever.release();
                            } catch (Exception ignore) {
                            }
                        }
                        return bitmap;
                    }
                }.execute();
            } else {
                // Loaded as a square of the preview size, using the album image's rotation.
                image.loadImage(frame.getAlbumImage().getThumbnail().getSource(),
                        new PointF(size, size), frame.getAlbumImage().getRotation());
                if (frame.getAlbumImage().isGIF()) {
                    animated.setVisibility(VISIBLE);
                }
            }
        } else {
            // A frame without an album image shows a plain background colour.
            image.setImageResource(R.color.nordeno_background_frame_preview);
        }
    }

    /**
     * obtains frame object in preview
     *
     * @return frame
     */
    public Frame getFrame() {
        return frame;
    }

    /**
     * gets gif image if is animated
     *
     * @return gif drawable
     */
    public GifDrawable getAnimatedGif() {
        return image.getAnimatedGif();
    }

    /**
     * obtains image view with thumbnail
     *
     * @return image view
     */
    public RemoteImageView getImage() {
        return image;
    }

    /**
     * adds selection border to preview
     */
    public void select() {
        selectionFrame.setVisibility(VISIBLE);
    }

    /**
     * removes border to preview
     */
    public void unselect() {
        selectionFrame.setVisibility(GONE);
    }

    /**
     * updates overlay view with a new image
     * @param bmp bitmap to add to preview overlay
     */
    public void updateOverlay(Bitmap bmp) {
        overlay.setImageBitmap(bmp);
        overlay.invalidate();
    }

    /**
     * updates overlay view with a new image
     * @param file image uri string to add to preview overlay
     */
    public void updateOverlay(String file) {
        new UpdateOverlay().execute(file);
    }

    /**
     * asynchronously adds overlay view to preview
     */
    class UpdateOverlay extends AsyncTask<String, Void, Bitmap> {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            if (result != null) {
                overlay.setImageBitmap(result);
                overlay.invalidate();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // A missing file gives a null bitmap, and onPostExecute then leaves the current
            // overlay unchanged.
            if (new File(params[0]).exists()) {
                bitmap = BitmapFactory.decodeFile(params[0]);
            }
            return bitmap;
        }
    }

    /**
     * gets if image content is animated
     * @return true if image preview is animated
     */
    public boolean isAnimated() {
        return image.isAnimated();
    }
}
