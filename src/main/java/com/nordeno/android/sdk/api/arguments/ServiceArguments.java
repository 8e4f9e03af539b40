/*
 * Base for request argument objects. It holds the caching, time-to-live, saving and broadcasting
 * settings a request carries, plus the class its reply is parsed into, and offers three hooks that
 * subclasses override to change a response. Subclasses set the protected fields in their
 * constructors. The nested exclusion strategy keeps the bookkeeping fields out of Gson's JSON.
 */
package com.nordeno.android.sdk.api.arguments;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.nordeno.android.sdk.api.model.APIResponse;

import java.io.Serializable;
import java.lang.reflect.Type;

public abstract class ServiceArguments implements Serializable {

    /**
     * One day counted in seconds (24 × 60 × 60 = 86400); the cached subclasses here use it as
     * their TTL.
     */
    public static final long DAY = 86400;
    private static final long NULL = 0;

    /**
     * Defaults are zero TTL and no cache, with saving and broadcasting both on;
     * SnapAnalyticsArguments turns the last two off.
     */
    protected long TTL = NULL;
    protected boolean cache = false;
    protected boolean saveResponse = true;
    protected boolean broadcastResult = true;

    protected String cacheKey;
    private String requestId;

    public long getTTL() {
        return TTL;
    }

    public void setTTL(long tTL) {
        this.TTL = tTL;
    }

    public boolean useCache() {
        return cache;
    }

    public void useCache(boolean cache) {
        this.cache = cache;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    /**
     * Subclasses override this to name their concrete reply class; APIResponse is the fallback.
     */
    public Type getType() {
        return APIResponse.class;
    }

    public boolean saveResponse() {
        return saveResponse;
    }

    public void setSaveResponse(boolean saveResponse) {
        this.saveResponse = saveResponse;
    }

    public boolean broadcastResult() {
        return broadcastResult;
    }

    public void setBroadcastResult(boolean broadcastResult) {
        this.broadcastResult = broadcastResult;
    }

    /**
     * Each hook returns the given response unchanged here; an override may edit it or return a
     * different object.
     */
    public APIResponse preProcess(APIResponse response) {
        return response;
    }

    public APIResponse beforeSave(APIResponse response) {
        return response;
    }

    public APIResponse afterSave(APIResponse response) {
        return response;
    }


    public static class JsonExclusionStrategy implements ExclusionStrategy {

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }

        /**
         * Matching ignores case and applies in every class, so a model field named ttl or CACHE is
         * dropped too. saveResponse and broadcastResult are not skipped.
         */
        @Override
        public boolean shouldSkipField(FieldAttributes f) {

            String name = f.getName();
            return name.equalsIgnoreCase("TTL") ||
                    name.equalsIgnoreCase("cache") ||
                    name.equalsIgnoreCase("requestId") ||
                    name.equalsIgnoreCase("cacheKey");
        }
    }
}
