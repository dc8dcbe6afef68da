// Stand-in for the Google Maps SDK (a renderer, not rebuilt here): a Dash in a line's pattern.
package com.google.android.gms.maps.model;

public class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}
