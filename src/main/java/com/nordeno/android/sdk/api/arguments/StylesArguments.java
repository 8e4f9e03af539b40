/*
 * Describes a cacheable request for the styles list. It keeps the caller's URL, caches results for
 * a day under one fixed key, and parses replies as StylesResponse.
 */
package com.nordeno.android.sdk.api.arguments;

import com.nordeno.android.sdk.api.model.StylesResponse;

import java.lang.reflect.Type;

public class StylesArguments extends ServiceArguments {

    private static final String KEY = "styles";
    private final String stylesUrl;

    public StylesArguments(boolean cache, String stylesUrl) {
        this.cache = cache;
        this.stylesUrl = stylesUrl;
        cacheKey = KEY;
        TTL = DAY;
    }

    public Type getType() {
        return StylesResponse.class;
    }

    public String getStylesUrl() {
        return stylesUrl;
    }

}
