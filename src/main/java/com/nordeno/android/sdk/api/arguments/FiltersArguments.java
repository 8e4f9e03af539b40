/*
 * Describes a cacheable request for the filters list. It keeps the caller's URL, stores results
 * for a day under one fixed key shared by every instance, and parses replies as FiltersResponse.
 */
package com.nordeno.android.sdk.api.arguments;

import com.nordeno.android.sdk.api.model.FiltersResponse;

import java.lang.reflect.Type;

public class FiltersArguments  extends ServiceArguments{

    private static final String KEY = "filters";

    private final String filtersUrl;

    public FiltersArguments(boolean cache, String filtersUrl) {
        this.cache = cache;
        this.filtersUrl = filtersUrl;
        cacheKey = KEY;
        TTL = DAY;
    }

    public Type getType(){
        return FiltersResponse.class;
    }

    public String getFiltersUrl() {
        return filtersUrl;
    }
}
