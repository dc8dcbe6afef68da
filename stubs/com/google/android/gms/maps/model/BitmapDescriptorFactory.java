// Stand-in for the Google Maps SDK (a renderer, not rebuilt here): marker images from drawables.
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
