/*
 * Holds a latitude and longitude pair as BigDecimal values built from doubles; new
 * BigDecimal(double) keeps each double's exact binary value.
 */
package com.meldevex.carautobt.geo;

import java.math.BigDecimal;

public class Coordinates {
    private BigDecimal latitude;
    private BigDecimal longitude;

    public Coordinates(double dLat, double dLng) {
        latitude    = new BigDecimal(dLat);
        longitude   = new BigDecimal(dLng);
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }
}
