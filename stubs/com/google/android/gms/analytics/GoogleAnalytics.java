// Stand-in for Google Analytics (play-services-analytics), which no registry here serves: a plain
// entry point whose trackers keep the hits they are sent instead of dispatching them.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Hands out {@link Tracker}s. Nothing is dispatched anywhere.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    /**
     * @return the one instance for the process
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * Dispatch period in seconds. Nothing is dispatched here, so it has no effect.
     */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * @return a new tracker for the given tracking id
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
