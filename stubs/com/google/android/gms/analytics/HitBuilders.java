/*
 * Stand-in for HitBuilders of Google Analytics v4 (play-services-analytics), which no package
 * registry serves. Builds the hit parameters under the Measurement Protocol keys.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hit parameter maps given to {@link Tracker#send(Map)}.
 */
public class HitBuilders {

    /**
     * Common part of the builders: the parameter map.
     *
     * @param <T> the concrete builder, returned by the setters
     */
    protected static class HitBuilder<T extends HitBuilder<T>> {

        private final Map<String, String> mMap = new HashMap<>();

        @SuppressWarnings("unchecked")
        protected final T set(String key, String value) {
            mMap.put(key, value);
            return (T) this;
        }

        /**
         * @return a copy of the parameters set so far
         */
        public Map<String, String> build() {
            return new HashMap<>(mMap);
        }
    }

    /**
     * Hit of an exception.
     */
    public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {

        public ExceptionBuilder() {
            set("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            return set("&exd", description);
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            return set("&exf", fatal ? "1" : "0");
        }
    }

    /**
     * Hit of a user event.
     */
    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            set("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }
}
