/*
 * Stand-in for the analytics hit builders (outside code that no registry here serves): an event
 * hit is built as the map of its fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> fields = new HashMap<String, String>();

        public EventBuilder() {
            fields.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            fields.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            fields.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            fields.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            fields.put("value", String.valueOf(value));
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(fields);
        }
    }
}
