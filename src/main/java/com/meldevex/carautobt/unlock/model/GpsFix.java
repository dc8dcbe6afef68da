/*
 * A plain mutable holder for one location reading, written one setter at a time and read back
 * through getters whose names sometimes differ from the setters'. A value that is never set keeps
 * the Java default: 0 for numbers and null for address and time. The provider is the exception and
 * starts as n/a. Setting some fields leaves the others at whatever they held before, so a shared
 * instance carries over earlier values.
 */
package com.meldevex.carautobt.unlock.model;

/**
 * The last location fix as GPSTracker pushed it: position, accuracy and altitude in metres, speed
 * in m/s, the satellite counts, the provider that gave it, its geocoded address and its time.
 */
public class GpsFix {
    private double latitude;
    private double longitude;
    private float accuracy;
    private double altitude;
    private float bearing;
    private float speed;
    private int satellites;
    private int satellitesInFix;
    private String address;
    /**
     * Starts as n/a so getStatus has a readable value before any provider is set.
     */
    private String provider = "n/a";
    private String time;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public float getBearing() {
        return bearing;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }

    /**
     * Returns what setSatellites stored; LocatorActivityTest shows it as the second number of 5/9,
     * after the in-fix count.
     */
    public int getSatellitesInView() {
        return satellites;
    }

    public void setSatellitesInFix(int satellitesInFix) {
        this.satellitesInFix = satellitesInFix;
    }

    public int getSatellitesInFix() {
        return satellitesInFix;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Reads the same field as getAddress.
     */
    public String getPositionText() {
        return address;
    }

    /** The provider that gave the fix: gps, network, passive or n/a. */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Returns the provider string stored by setProvider, or n/a if none was set.
     */
    public String getStatus() {
        return provider;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Returns the string given to setTime, unchanged.
     */
    public String getExtraInfo() {
        return time;
    }
}
