package com.nordeno.android.sdk.api.model;

import java.util.ArrayList;

/**
 * The images picked in the album picker, in tap order.
 */
public class AlbumImages extends APIResponse {

    private ArrayList<Album> images = new ArrayList<>();

    /** @return the picked images; never null */
    public ArrayList<Album> getImages() {
        return images;
    }

    /** @param images the picked images */
    public void setImages(ArrayList<Album> images) {
        this.images = images;
    }

    /** @return the picked images' sources, one a line, in tap order */
    @Override
    public String toString() {
        StringBuilder sources = new StringBuilder();
        for (Album image : images) sources.append(image.getImage().getSource()).append('\n');
        return sources.toString().trim();
    }
}
