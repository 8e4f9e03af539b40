/*
 * Styles reply with a base URL from baseurl. getStyles returns the list read from the items key.
 */
package com.nordeno.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class StylesResponse  extends APIResponse {

    @SerializedName("baseurl")
    String baseUrl;
    ArrayList<StyleItem> items;

    public String getBaseUrl() {
        return baseUrl;
    }

    public ArrayList<StyleItem> getStyles() {
        return items;
    }

}
