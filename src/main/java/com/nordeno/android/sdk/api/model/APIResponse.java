package com.nordeno.android.sdk.api.model;

import java.io.Serializable;

/**
 * Base of every API response: the request's status, where it came from (server or DB cache) and
 * the bookkeeping that DataService and CreationPacksService need.
 */
public class APIResponse implements Serializable {

    /**
     * 0 until set: -1 offline, 500 unexpected, 600 unreadable error body, 700 network failure,
     * otherwise the HTTP code.
     */
    private int statusCode;
    private String statusMessage;
    private Error error;
    private String requestId;
    private String action;
    private boolean cache;
    private boolean needsUpdate;
    private long updateDate;

    /**
     * Marks a parsed or locally built response as successful when no status was set yet.
     */
    public void initialize() {
        if (statusCode == 0)
            statusCode = 200;
    }

    /**
     * @return true for a 2xx status
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Records a failed connection.
     *
     * @param message the exception message
     */
    public void setNetworkError(String message) {
        statusCode = Error.NETWORK_ERROR;
        statusMessage = message;
    }

    /** @return the status code, see the field */
    public int getStatusCode() {
        return statusCode;
    }

    /** @param statusCode the HTTP or internal status code */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /** @param statusMessage the HTTP reason phrase or server message */
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /** @param error the parsed error body */
    public void setError(Error error) {
        this.error = error;
    }

    /** @return the id given to the request that produced this response */
    public String getRequestId() {
        return requestId;
    }

    /** @param requestId the id of the request */
    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /** @return the broadcast action this response was sent with */
    public String getAction() {
        return action;
    }

    /** @param action the broadcast action */
    public void setAction(String action) {
        this.action = action;
    }

    /** @return true when read from the DB cache */
    public boolean isCache() {
        return cache;
    }

    /** @param cache true when read from the DB cache */
    public void setCache(boolean cache) {
        this.cache = cache;
    }

    /** @return true when the cached entry is older than its TTL */
    public boolean needsUpdate() {
        return needsUpdate;
    }

    /** @param needsUpdate true when the cached entry is older than its TTL */
    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /** @param updateDate the time of the last update in milliseconds */
    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }
}
