package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.LinearLayout;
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
public class AlbumListImageView extends LinearLayout {

    /*
     * The image view where the album image will be set
     */
    private RemoteImageView image;
    /**
     * A quarter of the screen width, for example 1080 / 4 = 270 px. It is only the size requested
     * from the loader, since no layout params are set on the image here.
     */
    private int size = ResourcesHelper.getScreenSize().x / 4;

    /*
     * A view that shows the album name.
     */
    private TextView title;

    /**
     * A simple class constructor that takes the context and attr set
     */
    public AlbumListImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    /**
     * A simple class constructor that takes the context, attr set and the
     * default style
     */
    public AlbumListImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    /**
     * A simple class constructor that takes the context
     */
    public AlbumListImageView(Context context) {
        this(context, null);
    }

    /*
     * This method creates the album views and sets the elements that are being
     * created
     */
    protected void initialize() {

        // Inflate the layout
        inflate(getContext(), R.layout.nordeno_view_album_list_image, this);

        // Set after inflating, so the inflated children stack vertically in their layout order.
        setOrientation(VERTICAL);

        // Get the Image View and set the params needed for to be ready for the
        // image to be loaded
        image = (RemoteImageView) findViewById(R.id.nordeno_thumbnail);
        // This is fixed to false, and setData never changes it, whatever the source scheme.
        image.setGoBeyond(false);
        image.setPlaceHolderResource(0);
        image.setEnableTransition(false);

        // Get the title view
        title = (TextView) findViewById(R.id.nordeno_title);
    }

    /**
     * Sets the information to be displayed in the {@link AlbumListImageView}
     * 
     * @param albumImage
     *            Represents the Album which is one of a list of all selected
     *            albums
     */
    public void setData(Album albumImage) {

        // Load the image view and set the thumbnail and resize to be the one
        // determined by the parent view
        image.loadImage(albumImage.getThumbnail().getSource(), new PointF(size, size), albumImage.getRotation());
        // The title is set on every bind, so a reused view always shows the current album's name.
        title.setText(albumImage.getName());
    }
}
