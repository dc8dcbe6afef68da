// Stand-in for Google Analytics' tracker (an analytics service, not rebuilt here): it keeps the
// hits it is given on this device instead of sending them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> sent = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String name) {
        fields.put("&cd", name);
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> all = new HashMap<>(fields);
        all.putAll(hit);
        all.put("&tid", trackingId);
        sent.add(all);
    }

}
