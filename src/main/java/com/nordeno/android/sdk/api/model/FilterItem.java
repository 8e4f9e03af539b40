/*
 * One filter or effect entry. The JSON key "class" maps to className because class is a reserved
 * word in Java.
 */
package com.nordeno.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FilterItem implements Serializable {

    @SerializedName("class")
    String className;
    String thumbnail;

    public String getClassName() {
        return className;
    }

    public String getThumbnail() {
        return thumbnail;
    }
}
