package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.FrameLayout;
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
public class AlbumImageView extends FrameLayout implements Checkable {

    /*
     * The image view where the album image will be set
     */
    private RemoteImageView image;
    
    /**
     * The correlative order of this image within the album
     */
    private int imagePosition;

    /*
     * A view to show the order position in case of being multi selection and in
     * the case of being able to select this element will show a selection checked or not.
     */
    private TextView order;
    
    /*
     * The side length of the square thumbnail, a third of the usable screen width
     */
    private int size = (ResourcesHelper.getScreenSize().x
            - ResourcesHelper.getDimensionPixelSize(R.dimen.nordeno_large_spacing)) / 3;
    private boolean checked;

    /**
     * A simple class constructor that takes the context and attr set
     */
    public AlbumImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The field initializer for size has already run by this point, since field initializers
        // execute right after super(...), so initialize() can use it.
        initialize();
    }

    /**
     * A simple class constructor that takes the context, attr set and the
     * default style
     */
    public AlbumImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initialize();
    }

    /**
     * A simple class constructor that takes the context
     */
    public AlbumImageView(Context context) {
        this(context, null);
    }

    /*
     * This method creates the album views and sets the elements that are being
     * created
     */
    protected void initialize() {

        // Inflate the layout
        inflate(getContext(), R.layout.nordeno_view_album_image, this);

        // Get the Image View and set the params needed for to be ready for the
        // image to be loaded
        image = (RemoteImageView) findViewById(R.id.nordeno_thumbnail);
        image.setPlaceHolderResource(0);
        // The thumbnail is a fixed square, a third of the screen width less one large spacing. For
        // example, a 1080 px screen with a 48 px spacing gives (1080 - 48) / 3 = 344 px.
        image.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        image.setEnableTransition(false);

        // Get the order view
        order = (TextView) findViewById(R.id.nordeno_order);
    }

    /**
     * Sets the information to be displayed in the {@link AlbumImageView}
     * 
     * @param albumImage
     *            Represents the Album which is one of a list of all selected
     *            albums
     * @param oneImage
     *            A boolean indicating if only one image can be selected
     */
    public void setData(Album albumImage, boolean oneImage) {
        imagePosition = albumImage.getOrder();

        // Load the image view and set the thumbnail and resize to be the one
        // determined by the parent view
        if(!albumImage.getThumbnail().getSource().startsWith("http")){
            // Only sources not starting with "http" switch this on; others switch it off again.
            image.setGoBeyond(true);
        } else {
            image.setGoBeyond(false);
        }
        
        // The image is requested at the same square size the view is laid out with.
        image.loadImage(albumImage.getThumbnail().getSource(), new PointF(size, size), albumImage.getRotation());

        // Verify if it needs to show the number of if the only image to be
        // selected
        if (oneImage) {
            // With single selection the badge is hidden and setFrame is not called, so its text
            // and background are left as they were.
            order.setVisibility(GONE);
        } else {
            order.setVisibility(VISIBLE);
            // Redraws the badge so it reflects the current imagePosition and checked state.
            setFrame();
        }
    }

    /*
     * Sets the correct image for the order view
     */
    private void setFrame() {
        // A checked image shows its position number on the selected background. An unchecked one
        // clears the text.
        if (checked) {
            order.setBackgroundResource(R.drawable.nordeno_ic_image_selected);
            order.setText(String.valueOf(imagePosition));
        } else {
            order.setBackgroundResource(R.drawable.nordeno_ic_image_select);
            order.setText(null);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setFrame();
    }

    @Override
    public void toggle() {
        // The badge is redrawn even when it is hidden by single selection.
        checked = !checked;
        setFrame();
    }
}
