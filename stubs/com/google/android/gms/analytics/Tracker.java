// Stand-in for Google Analytics' Tracker (play-services-analytics, not served here): it keeps the
// hits it is sent, in order, for a caller to read with getHits().
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every hit sent to it. The screen name set last is added to each hit under "cd".
 */
public class Tracker {

    private final String trackingId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Session timeout in seconds. Sessions are not kept here, so it has no effect.
     */
    public void setSessionTimeout(long seconds) {
    }

    /**
     * Uncaught exceptions are not reported here, so it has no effect.
     */
    public void enableExceptionReporting(boolean enable) {
    }

    /**
     * Sets the screen name added to the hits sent after it.
     */
    public synchronized void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Keeps a copy of the hit, with the tracking id ("tid") and the current screen name ("cd").
     */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        copy.put("tid", trackingId);
        if (screenName != null)
            copy.put("cd", screenName);
        hits.add(copy);
    }

    /**
     * @return the hits sent so far, oldest first
     */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
