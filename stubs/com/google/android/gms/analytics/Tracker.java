/* Stand-in for Google Analytics, which is not served here: not the real library. */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Google Analytics' Tracker (not the real library). It keeps the fields set on it
 * and writes each hit, merged with those fields, to the log; nothing is sent anywhere.
 */
public class Tracker {
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new TreeMap<>(fields);
        hit.putAll(params);
        Log.i("GoogleAnalytics", "Hit: " + hit);
    }

    /** The stand-in sends no automatic screen views, so this does nothing. */
    public void enableAutoActivityTracking(boolean enabled) {
    }
}
