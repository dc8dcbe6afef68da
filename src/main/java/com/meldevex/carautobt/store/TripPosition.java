/*
 * Holds one GPS sample from trip_positions, tied to its trip by tripId. TripPositionDao fills
 * every field except distance, which has no column and is set only through setDistance. Fields are
 * boxed and stay null until set.
 */
package com.meldevex.carautobt.store;

public class TripPosition {
  String tripPositionId;
  String tripId;
  Double lat;
  Double lng;
  Float speed;
  /** Metres from the trip's first position up to this one, as the map computes them. */
  Double distance;

  public String getTripPositionId() {
    return tripPositionId;
  }

  public void setLat(Double lat) {
    this.lat = lat;
  }

  public void setSpeed(Float speed) {
    this.speed = speed;
  }

  public void setTripPositionId(String tripPositionId) {
    this.tripPositionId = tripPositionId;
  }

  public Double getLat() {
    return lat;
  }

  public void setLng(Double lng) {
    this.lng = lng;
  }

  public void setTripId(String tripId) {
    this.tripId = tripId;
  }

  public Double getLng() {
    return lng;
  }

  public Float getSpeed() {
    return speed;
  }

  public void setDistance(Double distance) {
    this.distance = distance;
  }
}
