/*
 * Fields are filled from JSON. folderName comes from the foldername key, and count stays zero when
 * the key is absent.
 */
package com.nordeno.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * PackItem represents a single pack
 */
public class PackItem implements Serializable {

    @SerializedName("foldername")
    String folderName;
    String keyword;
    String icon;
    int count;

    public String getFolderName() {
        return folderName;
    }

    public int getCount() {
        return count;
    }

    public String getIcon() {
        return icon;
    }

    public String getKeyword() {
        return keyword;
    }
}
