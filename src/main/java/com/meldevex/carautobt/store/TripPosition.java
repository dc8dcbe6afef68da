package com.meldevex.carautobt.store;

/**
 * One recorded GPS fix; tripId links it to Trip.tripId.
 */
public class TripPosition {
  String tripPositionId;
  String tripId;
  Double lat;
  Double lng;
  Float speed;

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
}
