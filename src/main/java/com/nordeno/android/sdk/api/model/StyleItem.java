/*
 * One style entry parsed from JSON. styleName comes from the style_name key and name from
 * readable_name, so the two names are separate values.
 */
package com.nordeno.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class StyleItem implements Serializable {

    String thumbnail;
    @SerializedName("style_name")
    String styleName;
    @SerializedName("readable_name")
    String name;

    public String getThumbnail() {
        return thumbnail;
    }

    public String getStyleName() {
        return styleName;
    }

    public String getName() {
        return name;
    }

}
