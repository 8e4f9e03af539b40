/*
 * Feeds the endless-list base class a new AlbumListImageView for each row and binds each Album
 * into it with setData. updateData does nothing, so rows are refreshed only through binding.
 */
package com.nordeno.android.sdk.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.nordeno.android.sdk.api.model.Album;
import com.nordeno.android.sdk.ui.views.AlbumListImageView;

import java.util.List;

public class AlbumsAdapter extends FastListEndlessAdapter<Album> {

    public AlbumsAdapter(Context context, List<Album> values) {
        super(context, values);
    }

    @Override
    public View getNewView(Context context, ViewGroup parent, int position) {
        return new AlbumListImageView(context);
    }

    @Override
    protected void setData(View view, Album image, int position) {
        AlbumListImageView aiv = (AlbumListImageView) view;
        aiv.setData(image);
    }

    @Override
    protected void updateData(View view, Album image) {

    }
}
