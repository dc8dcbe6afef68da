// Stand-in for the Google Maps SDK (a renderer, not rebuilt here): a Gap in a line's pattern.
package com.google.android.gms.maps.model;

public class Gap extends PatternItem {
    public Gap(float length) {
        super(length);
    }
}
