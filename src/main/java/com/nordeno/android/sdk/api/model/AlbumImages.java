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
}
