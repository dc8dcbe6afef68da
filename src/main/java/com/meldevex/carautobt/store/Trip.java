/*
 * Holds one row of the trips table as boxed fields that stay null until set. TripDao builds it
 * column by column from a cursor and writes it back field by field in updateTrip. The getters and
 * setters only read and assign, with no checks or conversions.
 */
package com.meldevex.carautobt.store;

public class Trip {
  /**
   * groupTrips parses this with Long.valueOf to format the date title, so every stored id must be
   * all digits. The DATE sort orders on it as text, which matches numeric order only while ids
   * have the same length.
   */
  String tripId;
  Integer distance;
  String startDescription;
  String endDescription;
  Float avgSpeed;
  /**
   * Milliseconds: insertTrip stores durationMillis here and groupTrips divides by 1000 to get
   * seconds.
   */
  Integer duration;
  Integer optimal;
  Integer stored;
  Double startLat;
  Double startLong;
  Double endLat;
  Double endLong;
  Float cost;

  public String getTripId() {
    return tripId;
  }

  public void setStartLat(Double startLat) {
    this.startLat = startLat;
  }

  public void setAvgSpeed(Float avgSpeed) {
    this.avgSpeed = avgSpeed;
  }

  public void setDistance(Integer distance) {
    this.distance = distance;
  }

  public void setTripId(String tripId) {
    this.tripId = tripId;
  }

  public Integer getDistance() {
    return distance;
  }

  public void setStartLong(Double startLong) {
    this.startLong = startLong;
  }

  public void setCost(Float cost) {
    this.cost = cost;
  }

  public void setDuration(Integer duration) {
    this.duration = duration;
  }

  public void setStartDescription(String startDescription) {
    this.startDescription = startDescription;
  }

  public String getStartDescription() {
    return startDescription;
  }

  public void setEndLat(Double endLat) {
    this.endLat = endLat;
  }

  public void setOptimal(Integer optimal) {
    this.optimal = optimal;
  }

  public void setEndDescription(String endDescription) {
    this.endDescription = endDescription;
  }

  public String getEndDescription() {
    return endDescription;
  }

  public void setEndLong(Double endLong) {
    this.endLong = endLong;
  }

  public void setStored(Integer stored) {
    this.stored = stored;
  }

  public Float getAvgSpeed() {
    return avgSpeed;
  }

  public Integer getDuration() {
    return duration;
  }

  public Integer getOptimal() {
    return optimal;
  }

  public Integer getStored() {
    return stored;
  }

  public Double getStartLat() {
    return startLat;
  }

  public Double getStartLong() {
    return startLong;
  }

  public Double getEndLat() {
    return endLat;
  }

  public Double getEndLong() {
    return endLong;
  }

  public Float getCost() {
    return cost;
  }
}
