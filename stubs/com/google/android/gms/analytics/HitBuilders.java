// Stand-in for Google Analytics' HitBuilders (play-services-analytics, not served here): builds a
// hit as a map of Measurement Protocol parameters ("t" type, "ec" category, "ea" action, "el" label).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits a {@link Tracker} is sent.
 */
public class HitBuilders {

    /**
     * An event hit; a null value is left out.
     */
    public static class EventBuilder {

        private final Map<String, String> hit = new HashMap<>();

        /**
         * Starts an event hit.
         */
        public EventBuilder() {
            hit.put("t", "event");
        }

        /**
         * Sets the event category.
         */
        public EventBuilder setCategory(String category) {
            return set("ec", category);
        }

        /**
         * Sets the event action.
         */
        public EventBuilder setAction(String action) {
            return set("ea", action);
        }

        /**
         * Sets the event label.
         */
        public EventBuilder setLabel(String label) {
            return set("el", label);
        }

        /**
         * @return the hit
         */
        public Map<String, String> build() {
            return new HashMap<>(hit);
        }

        private EventBuilder set(String key, String value) {
            if (value != null)
                hit.put(key, value);
            return this;
        }
    }

    /**
     * A screen view hit; the tracker adds the screen name.
     */
    public static class ScreenViewBuilder {

        /**
         * @return the hit
         */
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("t", "screenview");
            return hit;
        }
    }
}
