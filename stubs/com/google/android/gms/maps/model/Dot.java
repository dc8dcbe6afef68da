// Stand-in for the Google Maps SDK (a renderer, not rebuilt here): a dot in a line's pattern.
package com.google.android.gms.maps.model;

public class Dot extends PatternItem {
    public Dot() {
        super(0);
    }
}
