package com.meldevex.carautobt.custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;
import com.meldevex.carautobt.components.MapContainer;

/**
 * Puts the map's own view inside a MapContainer. Both fields stay null until onCreateView has run,
 * so getView() returns null before that.
 */
public class MySupportMapFragment extends SupportMapFragment {

    public View mapView;
    public MapContainer mapContainer;

    // Returns the original map view instead of the wrapping container
    @Override
    public View getView() {
        return mapView;
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        mapView = super.onCreateView(i, c, b);
        mapContainer = new MapContainer(getActivity());
        mapContainer.addView(mapView);
        return mapContainer;
    }
}
