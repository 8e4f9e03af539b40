/*
 * A serializable theme with an image and a thumbnail, each exposing a source string. There are no
 * setters, and the fields are package-private.
 */
package com.nordeno.android.sdk.models;

import java.io.Serializable;

public class Theme implements Serializable {

    Image image;
    Image thumbnail;

    public Image getImage() {
        return image;
    }

    public Image getThumbnail() {
        return thumbnail;
    }

    public class Image implements Serializable {
        String source;

        public String getSource() {
            return source;
        }
    }
}
