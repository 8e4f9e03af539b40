/*
 * A FrameLayout that stacks a placeholder, a static image view, a GIF view and a progress bar, and
 * switches which one is visible as a load starts, succeeds or fails. loadImage and
 * loadFromResource store the request as the view's String tag and hand it to ImageLoader, which
 * later calls setImageBitmap, setImageDrawable, setGif or showErrorImage here on the main thread.
 * The tag is the request's identity: non-GIF repeats of the same string are skipped, and the
 * loader drops late results for an older string. Placeholder, progress-bar, transition and
 * playback settings are read during a load, so set them before calling loadImage.
 */
package com.nordeno.android.sdk.imageloader;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.ImagesHelper;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifDrawableBuilder;
import pl.droidsonroids.gif.GifImageView;

public class RemoteImageView extends FrameLayout {
    /**
     * Indexed by the scaleType attribute value, in the order of ImageView's scaleType enum (matrix
     * = 0 through centerInside = 7), so the attribute must be 0–7.
     */
    private static final ScaleType sScaleTypeArray[] = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };
    private ImageView placeholder;
    private MyImageView image;
    private GifImageView thumbnailAnimated;
    /**
     * Read when a load starts: true shows the spinner instead of the placeholder while waiting.
     */
    private boolean showProgressBar = false;
    private ProgressBar progress;
    /**
     * Opaque caller data that is only stored and returned.
     */
    private Object data;
    /**
     * Once set by doNotPlayAnimation, nothing in this class sets it back to false.
     */
    private boolean doNotPlay = false;
    /**
     * Whether the current request is a GIF; it decides whether loading and colour filters use the
     * GIF view or the image view.
     */
    private boolean isAnimated = false;
    /**
     * 0 means no placeholder: loads start with nothing visible, and setPlaceholder changes
     * nothing, including on the error path.
     */
    private int placeHolderResource = R.drawable.nordeno_ic_placeholder;
    private int placeHolderErrorResource = R.drawable.nordeno_ic_placeholder_error;
    private boolean shouldAnimate = true;
    private boolean goBeyond = false;
    /**
     * Cleared on detach from the window.
     */
    private OnRemoteImageLoaded listener;

    /**
     * Setting 0 hides an existing placeholder immediately; any other value is shown on the next
     * load.
     */
    public void setPlaceHolderResource(int res) {
        placeHolderResource = res;
        if (placeHolderResource == 0 && placeholder != null) placeholder.setVisibility(View.GONE);
    }

    public void setPlaceHolderError(int res) {
        placeHolderErrorResource = res;
    }

    public RemoteImageView(Context context) {
        super(context);
        initialize(context, null);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    public MyImageView getImage() {
        return image;
    }

    /**
     * In edit mode (layout preview) nothing is inflated, so the child fields stay null and only
     * the attributes are read. The src attribute becomes the placeholder drawable until a load
     * replaces it.
     */
    private void initialize(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.nordeno_RemoteImageView);
        Drawable d = a.getDrawable(R.styleable.nordeno_RemoteImageView_src);
        if (!isInEditMode()) {
            LayoutInflater.from(getContext()).inflate(R.layout.nordeno_view_remote_image, this);
            thumbnailAnimated = findViewById(R.id.nordeno_animated);
            thumbnailAnimated.setVisibility(View.GONE);
            image = findViewById(R.id.nordeno_image);
            image.setVisibility(View.GONE);
            progress = findViewById(R.id.nordeno_progress);
            progress.setVisibility(View.GONE);
            placeholder = findViewById(R.id.nordeno_placeholder);
            int index = a.getInt(R.styleable.nordeno_RemoteImageView_scaleType, -1);
            if (index >= 0) {
                image.setScaleType(sScaleTypeArray[index]);
                thumbnailAnimated.setScaleType(sScaleTypeArray[index]);
            }
            placeholder.setImageDrawable(d);
            image.setFillSpace(a.getBoolean(R.styleable.nordeno_RemoteImageView_fillSpace, false));
        }
        a.recycle();
    }

    /**
     * Width and height come from the layout params unless the width is MATCH_PARENT; in that case
     * the current drawable's intrinsic size is used. Each side is then raised to at least
     * MIN_SIZE: width 200 with height MATCH_PARENT (-1) gives (200, 48), and WRAP_CONTENT (-2)
     * also becomes 48. Missing layout params or a missing drawable throw, and the result falls
     * back to 48×48.
     */
    public PointF getSize() {
        PointF iSize;
        try {
            if (getLayoutParams().width != LayoutParams.MATCH_PARENT)
                iSize = new PointF(getLayoutParams().width, getLayoutParams().height);
            else
                iSize = new PointF(image.getDrawable().getIntrinsicWidth(), image.getDrawable().getIntrinsicHeight());

            if (iSize.x < MIN_SIZE) iSize.x = MIN_SIZE;
            if (iSize.y < MIN_SIZE) iSize.y = MIN_SIZE;
        } catch (Exception e) {
            iSize = new PointF(MIN_SIZE, MIN_SIZE);
        }
        return iSize;
    }

    /**
     * Puts the view in its waiting state: content is cleared, then the spinner or the placeholder
     * resource is shown, and any GIF is recycled.
     */
    private void initializeImage() {
        image.setVisibility(View.GONE);
        image.setImageBitmap(null);
        placeholder.setImageBitmap(null);
        thumbnailAnimated.setVisibility(GONE);
        if (showProgressBar) {
            progress.setVisibility(View.VISIBLE);
            placeholder.setVisibility(View.GONE);
        } else {
            progress.setVisibility(View.GONE);
            if (placeHolderResource != 0) {
                placeholder.setVisibility(View.VISIBLE);
                placeholder.setImageResource(placeHolderResource);
            }
        }
        clearMovie();
    }

    public RemoteImageView loadImage(String imageUrl) {
        return loadImage(imageUrl, null, 0);
    }

    public RemoteImageView loadImage(String imageUrl, PointF iSize) {
        return loadImage(imageUrl, iSize, 0);
    }

    /**
     * @param imageUrl     can be either a web resource or a local path.<br>If it is <b>null</b> the placeholder image will show up.
     * @param iSize        the size of the output bitmap
     * @param exifRotation manually rotate it.
     * @return the view instance
     */
    public RemoteImageView loadImage(String imageUrl, PointF iSize, int exifRotation) {
        // A null URL shows the placeholder and leaves the tag unchanged, so a result still pending
        // for the old tag will later replace it.
        if (imageUrl != null) {
            // Size is fixed before the request because it becomes part of the cache key.
            final PointF mSize = iSize != null ? iSize : getSize();
            isAnimated = ImagesHelper.isGif(imageUrl);
            final String old = (String) getTag();
            // The comparison is case-insensitive, like the loader's tag check; GIFs reload even
            // when the URL is unchanged.
            if (!imageUrl.equalsIgnoreCase(old) || isAnimated) {
                initializeImage();
                // The tag must be set before displayImage so that a loader result can be matched
                // to this request.
                setTag(imageUrl);
                ImageLoader.get().displayImage(imageUrl, this, mSize, exifRotation);
            }
        } else {
            setPlaceholder(placeHolderResource);
        }
        return this;
    }

    /**
     * Same flow as loadImage, using the resource id's decimal string as the tag; the caller states
     * whether the resource is a GIF.
     */
    public RemoteImageView loadFromResource(int res, boolean animated) {
        isAnimated = animated;
        final String old = (String) getTag();
        if (!String.valueOf(res).equalsIgnoreCase(old) || isAnimated) {
            initializeImage();
            setTag(String.valueOf(res));
            ImageLoader.get().displayImage(res, this);
        }
        return this;
    }

    /**
     * Checks placeHolderResource rather than the argument, so with a placeholder of 0 nothing
     * changes, even for the error resource.
     */
    public void setPlaceholder(int resource) {
        if (placeHolderResource != 0) {
            image.setVisibility(View.GONE);
            thumbnailAnimated.setVisibility(GONE);
            progress.setVisibility(View.GONE);
            placeholder.setVisibility(View.VISIBLE);
            clearMovie();

            image.setImageBitmap(null);
            placeholder.setImageResource(resource);
        }
    }

    /**
     * Any drawable in the GIF view is assumed to be a GifDrawable and is recycled before being
     * cleared.
     */
    private void clearMovie() {
        if (thumbnailAnimated.getDrawable() != null) {
            ((GifDrawable) thumbnailAnimated.getDrawable()).recycle();
            thumbnailAnimated.setImageDrawable(null);
        }
    }

    /**
     * bmp must be non-null because its size is reported to the listener along with the current
     * tag.
     */
    public void setImageBitmap(Bitmap bmp) {
        image.setVisibility(View.VISIBLE);
        thumbnailAnimated.setVisibility(GONE);
        progress.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);
        clearMovie();

        image.setImageBitmap(bmp);
        placeholder.setImageBitmap(null);
        if (listener != null) listener.onRemoteImageLoaded((String) getTag(), bmp.getWidth(), bmp.getHeight());
    }

    public void reset() {
        initializeImage();
        setTag(null);
    }

    /**
     * Reports the failure with the current tag after showing the error placeholder.
     */
    public void showErrorImage() {
        setPlaceholder(placeHolderErrorResource);
        if (listener != null) listener.onRemoteImageFailed((String) getTag());
    }

    public void setImageDrawable(Drawable drawable) {
        image.setVisibility(View.VISIBLE);
        thumbnailAnimated.setVisibility(GONE);
        progress.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);
        clearMovie();

        image.setImageDrawable(drawable);
        placeholder.setImageBitmap(null);
        if (listener != null)
            listener.onRemoteImageLoaded((String) getTag(), drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public void setImageResource(int resId) {
        image.setVisibility(View.VISIBLE);
        thumbnailAnimated.setVisibility(GONE);
        progress.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);
        clearMovie();

        image.setImageResource(resId);
        placeholder.setImageBitmap(null);
        // Resource images report 0×0 to the listener.
        if (listener != null) listener.onRemoteImageLoaded((String) getTag(), 0, 0);
    }

    /**
     * movieUrl is handed to GifDrawableBuilder.from(String) as a file path. If building fails, the
     * error is only logged: the GIF view stays visible but empty, and the listener still gets
     * onRemoteImageLoaded with 0×0.
     */
    public void setGif(String movieUrl) {
        image.setVisibility(View.GONE);
        thumbnailAnimated.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);

        int w = 0;
        int h = 0;
        try {
            thumbnailAnimated.setImageDrawable(new GifDrawableBuilder().from(movieUrl).build());
            if (thumbnailAnimated.getDrawable() instanceof GifDrawable) {
                w = thumbnailAnimated.getDrawable().getIntrinsicWidth();
                h = thumbnailAnimated.getDrawable().getIntrinsicHeight();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        placeholder.setImageBitmap(null);
        image.setImageBitmap(null);
        if (listener != null) listener.onRemoteImageLoaded((String) getTag(), w, h);
    }

    /**
     * Same as setGif(String), but builds the GIF from an app resource.
     */
    public void setGif(int res) {
        image.setVisibility(View.GONE);
        thumbnailAnimated.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
        placeholder.setVisibility(View.GONE);

        int w = 0;
        int h = 0;
        try {
            thumbnailAnimated.setImageDrawable(new GifDrawableBuilder().from(getContext().getResources(), res).build());
            if (thumbnailAnimated.getDrawable() instanceof GifDrawable) {
                w = thumbnailAnimated.getDrawable().getIntrinsicWidth();
                h = thumbnailAnimated.getDrawable().getIntrinsicHeight();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        placeholder.setImageBitmap(null);
        image.setImageBitmap(null);
        if (listener != null) listener.onRemoteImageLoaded((String) getTag(), w, h);
    }

    /**
     * Both pause and play act only on the GIF view and do nothing when it has no drawable.
     */
    public void pause() {
        if (thumbnailAnimated.getDrawable() != null) {
            ((GifDrawable) thumbnailAnimated.getDrawable()).pause();
        }
    }

    public GifDrawable getAnimatedGif() {
        return (GifDrawable) thumbnailAnimated.getDrawable();
    }

    public void play() {
        if (thumbnailAnimated.getDrawable() != null) {
            ((GifDrawable) thumbnailAnimated.getDrawable()).start();
        }
    }

    /**
     * Also true when there is no GIF drawable at all, not only when one is stopped.
     */
    public boolean isPaused() {
        return thumbnailAnimated == null || thumbnailAnimated.getDrawable() == null || !((GifDrawable) thumbnailAnimated.getDrawable()).isPlaying();

    }

    /**
     * Acts on the GIF view or the image view according to isAnimated from the last load.
     */
    public void clearColorFilter() {
        if (isAnimated) thumbnailAnimated.clearColorFilter();
        else image.clearColorFilter();
    }

    /**
     * Changes only the GIF view's scale type; static images use setScaleType.
     */
    public void setCrop(boolean crop) {
        thumbnailAnimated.setScaleType(crop ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }

    public boolean shouldNotPlayAnimation() {
        return doNotPlay;
    }

    public void doNotPlayAnimation() {
        doNotPlay = true;
    }

    public boolean isAnimated() {
        return isAnimated;
    }

    public void setScaleType(ScaleType scaleType) {
        image.setScaleType(scaleType);
    }

    public boolean isTransitionEnabled() {
        return shouldAnimate;
    }

    public void setEnableTransition(boolean shouldAnimate) {
        this.shouldAnimate = shouldAnimate;
    }

    public boolean goBeyond() {
        return goBeyond;
    }

    public void setGoBeyond(boolean goBeyond) {
        this.goBeyond = goBeyond;
    }

    public void setColorFilter(int color) {
        if (isAnimated) thumbnailAnimated.setColorFilter(color);
        else image.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Set instance of {@link OnRemoteImageLoaded} to get callback for success or on failure of image loading.
     *
     * @param callBack pass null to detach callback
     * @return instance of {@link RemoteImageView}
     */
    public RemoteImageView setCallback(final OnRemoteImageLoaded callBack) {
        this.listener = callBack;
        return this;
    }

    /**
     * Because the listener is dropped on detach, a view that is reattached must call setCallback
     * again to receive events.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listener = null;
    }

    /**
     * Requires a GifDrawable in the GIF view; with none it throws.
     */
    public long getDuration() {
        return ((GifDrawable) thumbnailAnimated.getDrawable()).getDuration();
    }

    public interface OnRemoteImageLoaded {
        void onRemoteImageLoaded(final String url, int w, int h);

        void onRemoteImageFailed(final String url);
    }

    /**
     * Smallest side used by getSize and by the default request size in ImageLoader.
     */
    public static final int MIN_SIZE = 48;
}
