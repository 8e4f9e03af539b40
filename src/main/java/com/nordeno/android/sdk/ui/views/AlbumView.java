package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.imageloader.RemoteImageView;

/**
 * <p>
 * A basic Custom View class that represents a view for one {@link com.nordeno.android.sdk.api.model.Album}
 * image.
 * </p>
 * 
 */
public class AlbumView extends FrameLayout {

    /*
     * The image view where the album image will be set
     */
    private RemoteImageView thumbnail;

    /*
     * A view that shows the album name.
     */
    private TextView name;
    private Album album;
    /**
     * A fixed dimension, unlike the screen-width-based sizes of the other album views.
     */
    private int size = ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_albums_height);

    /**
     * A simple class constructor that takes the context and attr set
     */
    public AlbumView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    /**
     * A simple class constructor that takes the context, attr set and the
     * default style
     */
    public AlbumView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    /**
     * A simple class constructor that takes the context
     */
    public AlbumView(Context context) {
        this(context, null);
    }

    /*
     * This method creates the album views and sets the elements that are being
     * created
     */
    private void initialize() {

        // Inflate the layout
        inflate(getContext(), R.layout.nordeno_view_album, this);

        // Get the Image View and set the params needed for to be ready for the
        // image to be loaded
        name = (TextView) findViewById(R.id.nordeno_album_name);
        thumbnail = (RemoteImageView) findViewById(R.id.nordeno_album_thumbnail);
        thumbnail.setPlaceHolderResource(0);
        thumbnail.setEnableTransition(false);
    }

    /**
     * Sets the information to be displayed in the {@link AlbumView}
     * 
     * @param album
     *            Represents the Album to be set into view
     */
    public void setData(Album album) {
        this.album = album;
        // Without a thumbnail, the name and the thumbnail view are hidden, so no image of an
        // album bound earlier shows.
        if (album.getThumbnail() == null) {
            name.setVisibility(GONE);
            thumbnail.setVisibility(GONE);
        } else {
            // Load the image view and set the thumbnail and resize to be the
            // one
            // determined by the parent view
            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
            name.setVisibility(VISIBLE);
            name.setText(album.getName());

            // The thumbnail is known to be non-null in this branch, so getSource() is reached
            // safely on it.
            String url = album.getThumbnail().getSource();
            
            if(!album.getThumbnail().getSource().startsWith("http")){
                thumbnail.setGoBeyond(true);
            } else {
                thumbnail.setGoBeyond(false);
            }
            
            // Loads a square of nordeno_albums_height on each side and makes the thumbnail visible
            // again.
            thumbnail.loadImage(url, new PointF(size, size), album.getRotation());
            thumbnail.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns the album from the last setData call, or null before the first one.
     */
    public Album getAlbum(){
        return album;
    }
    
}
