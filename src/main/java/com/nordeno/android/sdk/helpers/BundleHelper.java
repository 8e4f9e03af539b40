package com.nordeno.android.sdk.helpers;

import android.os.Bundle;

/**
 * Typed reads from a Bundle that may be null.
 */
public class BundleHelper {

    /**
     * @param bundle the bundle, may be null
     * @param key    the key
     * @return the stored value, or null when the bundle is null or lacks the key
     */
    public static <T> T fromBundle(Bundle bundle, String key) {
        return fromBundle(bundle, key, null);
    }

    /**
     * @param bundle       the bundle, may be null
     * @param key          the key
     * @param defaultValue returned when the bundle is null or lacks the key
     * @return the stored value, which may be a stored null, or defaultValue
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromBundle(Bundle bundle, String key, T defaultValue) {
        return bundleContains(bundle, key) ? (T) bundle.get(key) : defaultValue;
    }

    /**
     * @param bundle the bundle, may be null
     * @param key    the key
     * @return true when the bundle is not null and holds the key
     */
    public static boolean bundleContains(Bundle bundle, String key) {
        return bundle != null && bundle.containsKey(key);
    }
}
