/*
 * Describes a paged request for items matching tag names. Each tag set and page is cached for a
 * day under its own key. The class also supplies an HTTP Basic authorization value.
 */
package com.nordeno.android.sdk.api.arguments;

import com.nordeno.android.sdk.api.Base64;
import com.nordeno.android.sdk.api.model.SnapItemsResponse;

import java.lang.reflect.Type;

public class SnapItemsArguments extends ServiceArguments{

    private static final String ID = "YOUR_CLIENT_ID";
    private static final String SECRET = "YOUR_CLIENT_SECRET";

    private static final String KEY = "snapItems%1$s_%2$d_%3$d";

    private final String tagNames;
    private final int first, limit;

    public SnapItemsArguments(boolean cache, String tagNames, int first, int limit) {
        this.cache = cache;
        this.tagNames = tagNames;
        this.first = first;
        this.limit = limit;
        // Each page has its own key: "cats" from 0 with 100 items gives "snapItemscats_0_100".
        cacheKey = String.format(KEY, tagNames, first, limit);
        TTL = DAY;
    }

    /**
     * Joins the id and the secret with a colon, encodes the bytes in Base64 using the platform
     * default charset, strips surrounding whitespace and adds the "Basic " prefix.
     */
    public static String getAuthorization(){

        String credentials = ID + ":" + SECRET;
        return "Basic " + Base64.encode(credentials.getBytes()).trim();
    }

    public Type getType() {
        return SnapItemsResponse.class;
    }

    public String getTagNames() {
        return tagNames;
    }

    public int getFirst() {
        return first;
    }

    public int getLimit() {
        return limit;
    }
}
