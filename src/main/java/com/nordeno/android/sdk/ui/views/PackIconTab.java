/*
 * Shows one pack's icon as a tab whose background color follows a checked flag, so a row of these
 * tabs can mark the selected pack. Each constructor inflates the child layout before reading XML
 * attributes, because readAttributes writes into the image view that initialize looks up. Callers
 * give it a PackFile through setData, which starts a remote image load, and set its size mode and
 * position. Every change to the checked flag or the image repaints the background through
 * setSelectedView.
 */
package com.nordeno.android.sdk.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.nordeno.android.sdk.R;
import com.nordeno.android.sdk.helpers.ResourcesHelper;
import com.nordeno.android.sdk.imageloader.RemoteImageView;
import com.nordeno.android.sdk.models.PackFile;

/**
 * A checkable tab showing a stamp pack icon.
 */

public class PackIconTab extends FrameLayout implements Checkable {

    /**
     * Pack shown by this tab; it stays null until setData is called, so getFile returns null
     * before then.
     */
    private PackFile file;
    private RemoteImageView image;
    private boolean checked;
    private View packLayout;
    /**
     * Index of the tab in its row, kept only so callers can read it back.
     */
    private int position;

    public PackIconTab(Context context) {
        this(context, null);
    }

    public PackIconTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
        readAttributes(attrs);
    }

    public PackIconTab(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
        readAttributes(attrs);
    }

    /**
     * Sizes the inner layout, not this view, so the tab's own layout params stay free for the
     * parent to set.
     */
    public void setFixedSize(){
        packLayout.setLayoutParams(new FrameLayout.LayoutParams(
        getResources().getDimensionPixelSize(R.dimen.nordeno_tab_item_width),
        getResources().getDimensionPixelSize(R.dimen.nordeno_tab_item_height)));
    }

    /**
     * Same height as setFixedSize, but the inner layout spans the tab's full width.
     */
    public void setFullSize(){
        packLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.nordeno_tab_item_height)));
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.nordeno_PackIconTab);
        Drawable drawable = a.getDrawable(R.styleable.nordeno_PackIconTab_src);
        // In the layout editor the src drawable becomes this view's background instead of the
        // image content; at runtime a missing src leaves the image untouched.
        if (!isInEditMode()) {
            if (drawable != null) {
                image.setImageDrawable(drawable);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this.setBackground(drawable);
            } else {
                this.setBackgroundDrawable(drawable);
            }
        }
        a.recycle();
    }

    protected void initialize() {
        inflate(getContext(), R.layout.nordeno_view_sdk_pack_icon_tab, this);
        image = (RemoteImageView) findViewById(R.id.nordeno_background_icon);
        // Placeholder resource 0 and no transition; the background starts in the unchecked color
        // because checked is still false here.
        image.setPlaceHolderResource(0);
        image.setEnableTransition(false);
        packLayout = findViewById(R.id.pack_layout);
        setSelectedView();
    }

    public void setData(PackFile file) {
        this.file = file;
        // Requests the image at a square target size, both sides equal to the screen width.
        image.loadImage(file.getPackUrl(), new PointF(ResourcesHelper.getScreenSize().x, ResourcesHelper.getScreenSize().x));
        setSelectedView();
    }

    public void setImage(int resource) {
        image.setImageResource(resource);
        setSelectedView();
    }


    public PackFile getFile(){
        return file;
    }

    private void setSelectedView() {
        setBackgroundResource(checked?
                R.color.nordeno_background_selected_stamps_packs :  R.color.nordeno_background_stamps_packs);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelectedView();
    }

    @Override
    public void toggle() {
        checked = !checked;
        setSelectedView();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
