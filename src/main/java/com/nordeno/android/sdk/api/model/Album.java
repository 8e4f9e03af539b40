package com.nordeno.android.sdk.api.model;

import com.nordeno.android.sdk.helpers.ImagesHelper;
import com.nordeno.android.sdk.models.Frame;

import java.io.Serializable;

/**
 * A device album (bucket) or one picked image: its full image, thumbnail and EXIF rotation.
 */
public class Album implements Serializable {

    private String name;
    private String key;
    private Image image;
    private Image thumbnail;
    private int rotation;
    private int order;

    /** @return the bucket (folder) name */
    public String getName() {
        return name;
    }

    /** @param name the bucket (folder) name */
    public void setName(String name) {
        this.name = name;
    }

    /** @return the source tag, such as "photos" */
    public String getKey() {
        return key;
    }

    /** @param key the source tag */
    public void setKey(String key) {
        this.key = key;
    }

    /** @return the full image */
    public Image getImage() {
        return image;
    }

    /** @param image the full image */
    public void setImage(Image image) {
        this.image = image;
    }

    /** @return the thumbnail, or the full image when no thumbnail is set */
    public Image getThumbnail() {
        return thumbnail != null ? thumbnail : image;
    }

    /** @param thumbnail the thumbnail */
    public void setThumbnail(Image thumbnail) {
        this.thumbnail = thumbnail;
    }

    /** @return the MediaStore orientation in degrees */
    public int getRotation() {
        return rotation;
    }

    /** @param rotation the MediaStore orientation in degrees */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /** @return the 1-based selection number, 0 when not selected */
    public int getOrder() {
        return order;
    }

    /** @param order the 1-based selection number */
    public void setOrder(int order) {
        this.order = order;
    }

    /** @return true when the image is a GIF */
    public boolean isGIF() {
        return getClipType() == Frame.ClipType.GIF;
    }

    /** @return true when the image is a video */
    public boolean isVideo() {
        return getClipType() == Frame.ClipType.VIDEO;
    }

    private Frame.ClipType getClipType() {
        Image source = image != null ? image : thumbnail;
        return ImagesHelper.getType(source != null ? source.getSource() : null);
    }

    /**
     * A file or URL, with the path it had before cropping.
     */
    public static class Image implements Serializable {

        private String source;
        private String original;

        /** Creates an image without a source. */
        public Image() {
        }

        /** @param source a file path or URL */
        public Image(String source) {
            this.source = source;
        }

        /** @return a file path or URL */
        public String getSource() {
            return source;
        }

        /** @param source a file path or URL */
        public void setSource(String source) {
            this.source = source;
        }

        /** @return the path before cropping */
        public String getOriginal() {
            return original;
        }

        /** @param original the path before cropping */
        public void setOriginal(String original) {
            this.original = original;
        }
    }
}
