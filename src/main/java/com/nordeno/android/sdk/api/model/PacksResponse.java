/*
 * Packs reply that splits items into stamps, overlays and borders under one base URL read from
 * baseurl.
 */
package com.nordeno.android.sdk.api.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PacksResponse extends APIResponse {

    @SerializedName("baseurl")
    String baseUrl;
    /**
     * Each list starts empty, so a key missing from the JSON leaves an empty list rather than
     * null.
     */
    ArrayList<PackItem> stamps = new ArrayList<>();
    ArrayList<PackItem> overlays = new ArrayList<>();
    ArrayList<PackItem> borders = new ArrayList<>();

    public String getBaseUrl() {
        return baseUrl;
    }

    public ArrayList<PackItem> getStamps() {
        return stamps;
    }

    public ArrayList<PackItem> getOverlays() {
        return overlays;
    }

    public ArrayList<PackItem> getBorders() {
        return borders;
    }
}
