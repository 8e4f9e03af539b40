package com.nordeno.android.sdk.api.model;

import java.io.Serializable;

/**
 * One asset of the snap sticker search, e.g.
 * {"id":"a1","image":"https://host/files/a1.png","mobileImage":null,"type":"png","platform":"android"}.
 */
public class SnapItem implements Serializable {

    private String id;
    private String image;
    private String mobileImage;
    private String type;
    private String platform;
    private String keyword;

    /**
     * Uses the mobile rendition as the image when the server gives one. Safe to call again.
     */
    public void initialize() {
        if (mobileImage != null)
            image = mobileImage;
    }

    /** @return the asset id */
    public String getId() {
        return id;
    }

    /** @return the absolute image URL; a ".gif" suffix marks an animated item */
    public String getImage() {
        return image;
    }

    /** @return the asset type, e.g. "png" or "gif" */
    public String getType() {
        return type;
    }

    /** @return the platform the asset is meant for, e.g. "android" or "ios" */
    public String getPlatform() {
        return platform;
    }

    /** @return the keyword the item was found with */
    public String getKeyword() {
        return keyword;
    }

    /** @param keyword the keyword the item was found with */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}
