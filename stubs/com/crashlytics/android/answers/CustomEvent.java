// Stand-in for an Answers custom event (not served): a name and its string attributes.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class CustomEvent {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public CustomEvent(String name) {
        if (name == null) {
            throw new NullPointerException("eventName must not be null");
        }
        this.name = name;
    }

    /** A null key or value is not kept. */
    public CustomEvent putCustomAttribute(String key, String value) {
        // Answers caps an event at 20 attributes and 100-character values; no limit is applied
        // here.
        if (key != null && value != null) {
            attributes.put(key, value);
        }
        return this;
    }

    @Override
    public String toString() {
        return "{eventName:\"" + name + "\", customAttributes:" + attributes + "}";
    }
}
