/*
 * Supplies the list base class with a fresh AlbumImageView for each new row and binds each Album
 * into it. Every row is given the oneImage flag fixed at construction, and updateData leaves views
 * unchanged.
 */
package com.nordeno.android.sdk.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.ui.views.AlbumImageView;

import java.util.List;

public class AlbumImagesAdapter extends FastListAdapter<Album> {

    /**
     * Set once in the constructor and passed unchanged to every bound view.
     */
    private boolean oneImage = false;

    public AlbumImagesAdapter(Context context, List<Album> values, boolean oneImage) {
        super(context, values);
        this.oneImage = oneImage;
    }

    @Override
    public View getNewView(Context context, ViewGroup parent, int position) {
        return new AlbumImageView(context);
    }

    @Override
    protected void setData(View view, Album image, int position) {
        AlbumImageView aiv = (AlbumImageView) view;
        aiv.setData(image, oneImage);
    }

    @Override
    protected void updateData(View view, Album image) {

    }
}
