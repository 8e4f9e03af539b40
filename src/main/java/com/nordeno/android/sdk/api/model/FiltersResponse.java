/*
 * Filters reply with a base URL read from the baseurl key, plus separate effect and filter lists.
 * A list missing from the JSON stays null.
 */
package com.nordeno.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FiltersResponse extends APIResponse {

    @SerializedName("baseurl")
    String baseUrl;
    ArrayList<FilterItem> effects;
    ArrayList<FilterItem> filters;

    public String getBaseUrl() {
        return baseUrl;
    }

    public ArrayList<FilterItem> getEffects() {
        return effects;
    }

    public ArrayList<FilterItem> getFilters() {
        return filters;
    }
}
