// Stand-in for the Google Maps SDK (a renderer, not rebuilt here): one piece of a line's dash pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
    final float length;

    /**
     * Only a length; the SDK's PatternItem also carries a type.
     */
    PatternItem(float length) {
        this.length = length;
    }
}
