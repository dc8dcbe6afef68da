// Stand-in for the Google Maps SDK (a renderer, not rebuilt here): a marker on the map until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> owner;
    private String title;
    private BitmapDescriptor icon;

    /**
     * Keeps title and icon only; position and snippet are dropped.
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        title = options.title;
        icon = options.icon;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
