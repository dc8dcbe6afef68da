// Stand-in for the Google Maps SDK (a renderer, not rebuilt here): a line on the map until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Polyline {
    private final List<Polyline> owner;
    private int color;
    private List<PatternItem> pattern;

    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        // Only the colour is copied; points, width and geodesic are dropped.
        color = options.color;
    }

    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void remove() {
        owner.remove(this);
    }

    public int getColor() {
        return color;
    }

    public List<PatternItem> getPattern() {
        return pattern;
    }
}
