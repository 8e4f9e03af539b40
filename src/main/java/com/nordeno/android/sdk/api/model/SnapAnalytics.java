package com.nordeno.android.sdk.api.model;

import java.io.Serializable;

/**
 * Body of the snap analytics event sent when a snap sticker is used: {"id":"a1","keyword":"cats"}.
 */
public class SnapAnalytics implements Serializable {

    private final String id;
    private final String keyword;

    /**
     * @param id      the asset id
     * @param keyword the keyword the asset was found with
     */
    public SnapAnalytics(String id, String keyword) {
        this.id = id;
        this.keyword = keyword;
    }
}
