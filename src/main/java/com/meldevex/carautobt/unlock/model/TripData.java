/*
 * A mutable holder of trip figures, filled through setters and read through getters, several of
 * which are named differently from their setter. Unset values stay 0, and no setter converts units
 * or checks ranges. Any display must therefore convert the stored metres and m/s itself; for
 * example, MainActivityTest expects 12345 m to show as 12.3 on the metric screen.
 */
package com.meldevex.carautobt.unlock.model;

/**
 * The running trip's figures as GPSTracker last pushed them: speeds in m/s, distances in metres,
 * times on the elapsedRealtime clock.
 */
public class TripData {
    private float speed;
    private float tripDistance;
    private float overallDistance;
    private float averageSpeed;
    private float maxSpeed;
    private long startTime;
    private long stoppedTime;
    private long movingTime;

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setTripDistance(float tripDistance) {
        this.tripDistance = tripDistance;
    }

    /**
     * Returns the value given to setTripDistance.
     */
    public float getCurrentDistance() {
        return tripDistance;
    }

    public void setOverallDistance(float overallDistance) {
        this.overallDistance = overallDistance;
    }

    public float getOverallDistance() {
        return overallDistance;
    }

    public void setAverageSpeed(float averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public float getAverageSpeed() {
        return averageSpeed;
    }

    public void setMaxSpeed(float maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    /**
     * Returns what setStartTime stored.
     */
    public long getTripStartTime() {
        return startTime;
    }

    public void setStoppedTime(long stoppedTime) {
        this.stoppedTime = stoppedTime;
    }

    /**
     * Returns what setStoppedTime stored.
     */
    public long getStopStartTime() {
        return stoppedTime;
    }

    public void setMovingTime(long movingTime) {
        this.movingTime = movingTime;
    }
}
