/*
 * Describes a cacheable request for the packs list. It keeps the caller's URL, caches results for
 * a day under one fixed key, and parses replies as PacksResponse.
 */
package com.nordeno.android.sdk.api.arguments;

import com.nordeno.android.sdk.api.model.PacksResponse;

import java.lang.reflect.Type;

public class PacksArguments extends ServiceArguments {

    private static final String KEY = "packs";

    private final String packsUrl;

    public PacksArguments(boolean cache, String packsUrl) {
        this.cache = cache;
        this.packsUrl = packsUrl;
        cacheKey = KEY;
        TTL = DAY;
    }

    public Type getType() {
        return PacksResponse.class;
    }

    public String getPacksUrl() {
        return packsUrl;
    }
}
