/*
 * Stand-in for the Google Analytics tracker. send() merges the tracker's fields (screen name and
 * those given to set) into the hit, writes it to the log and keeps it in getSentHits().
 */

package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {

    private static final List<Map<String, String>> sentHits = new CopyOnWriteArrayList<>();

    private final String trackingId;
    private final Map<String, String> fields = new HashMap<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /**
     * Every hit sent by any tracker, oldest first.
     */
    public static List<Map<String, String>> getSentHits() {
        return sentHits;
    }

    public void setScreenName(String screenName) {
        fields.put("screenName", screenName);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        sentHits.add(hit);
        Log.i("analytics", trackingId + " " + hit);
    }
}
