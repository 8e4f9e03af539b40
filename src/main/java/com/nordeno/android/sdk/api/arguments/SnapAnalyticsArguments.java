/*
 * Wraps an analytics record built from an id and a keyword, and turns off both saving and
 * broadcasting of the reply.
 */
package com.nordeno.android.sdk.api.arguments;

import com.nordeno.android.sdk.api.model.SnapAnalytics;

public class SnapAnalyticsArguments extends ServiceArguments{

    private final SnapAnalytics analytics;

    public SnapAnalyticsArguments(String id, String keyword) {
        broadcastResult = false;
        saveResponse = false;

        analytics = new SnapAnalytics(id, keyword);
    }

    public SnapAnalytics getAnalytics() {
        return analytics;
    }
}
