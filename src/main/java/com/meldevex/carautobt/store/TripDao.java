/*
 * Reads and writes trips through a SQLiteDatabase taken from a TripDatabase helper, mapping each
 * row to a Trip with cursorToTrip. open must run before any other call, because it alone sets the
 * database field, and close releases it again. groupTrips splits the sorted rows into consecutive
 * runs that share a title, while findSimilar puts every matching row into one group; both return
 * ordered titles with title-keyed lists.
 */
package com.meldevex.carautobt.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.meldevex.carautobt.R;
import com.meldevex.carautobt.consent.CarAutoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TripDao {
  private SQLiteDatabase database;
  private TripDatabase helper;

  public enum SortOrder {
    DATE,
    DURATION,
    DISTANCE
  }

  private Context context;

  /**
   * Pattern handed to formatTime; under DATE sorting its output is the whole group title, so trips
   * share a group when their ids format to the same month-and-year text.
   */
  private final String dateFormat = "MMMM yyyy";
  /**
   * Order matters: cursorToTrip reads by position, so index 0 is trip_id and index 12 is cost.
   * Adding or moving a name here means changing those indexes too.
   */
  private String[] columns = {
    "trip_id",
    "distance",
    "avg_speed",
    "duration",
    "start_lat",
    "start_long",
    "end_lat",
    "end_long",
    "start_descr",
    "end_descr",
    "optimal",
    "stored",
    "cost",
  };

  public TripDao(Context context) {
    helper = new TripDatabase(context);
    this.context = context;
  }

  private Trip cursorToTrip(Cursor cursor) {
    Trip trip = new Trip();
    trip.setTripId(cursor.getString(0));
    trip.setDistance(cursor.getInt(1));
    trip.setAvgSpeed(cursor.getFloat(2));
    trip.setDuration(cursor.getInt(3));
    trip.setStartLat(cursor.getDouble(4));
    trip.setStartLong(cursor.getDouble(5));
    trip.setEndLat(cursor.getDouble(6));
    trip.setEndLong(cursor.getDouble(7));
    trip.setStartDescription(cursor.getString(8));
    trip.setEndDescription(cursor.getString(9));
    trip.setOptimal(cursor.getInt(10));
    trip.setStored(cursor.getInt(11));
    trip.setCost(cursor.getFloat(12));
    return trip;
  }

  /**
   * The id must exist, because the result of moveToFirst is not checked before the row is read.
   */
  public Trip getTrip(String tripId) {
    Cursor cursor =
        database.query(
            "trips",
            columns,
            "trip_id = ?",
            new String[] {String.valueOf(tripId)},
            null,
            null,
            "trip_id DESC");

    cursor.moveToFirst();
    Trip trip = cursorToTrip(cursor);
    cursor.close();
    return trip;
  }

  /**
   * Stores a new row with cost set to 0 and reads it back, so the returned Trip holds the values
   * as SQLite stored them. trip_id is the primary key, so an id that already exists adds no row,
   * and the read-back returns the existing trip unchanged.
   */
  public Trip insertTrip(
      String tripId,
      int distance,
      String startDescr,
      String endDescr,
      float avgSpeed,
      long durationMillis,
      double startLocationLat,
      double startLocationLon,
      double endLocationLat,
      double endLocationLon,
      int optimal,
      int stored) {
    ContentValues values = new ContentValues();
    values.put("trip_id", tripId);
    values.put("distance", distance);
    values.put("start_descr", startDescr);
    values.put("end_descr", endDescr);
    values.put("avg_speed", avgSpeed);
    values.put("duration", durationMillis);
    values.put("start_lat", startLocationLat);
    values.put("start_long", startLocationLon);
    values.put("end_lat", endLocationLat);
    values.put("end_long", endLocationLon);
    values.put("optimal", optimal);
    values.put("stored", stored);
    values.put("cost", 0f);

    database.insert("trips", null, values);

    Cursor cursor =
        database.query(
            "trips", columns, "trip_id = ?", new String[] {String.valueOf(tripId)}, null, null, null);

    cursor.moveToFirst();
    Trip trip = cursorToTrip(cursor);
    cursor.close();
    return trip;
  }

  /**
   * Walks the sorted rows once and starts a new group whenever the title changes, so equal titles
   * merge only when the ORDER BY makes them adjacent. For example, DURATION with trips of 5, 10
   * and 40 minutes gives "< 15 min (2)" and "30 - 60 min (1)". An empty table yields no titles and
   * no groups.
   */
  public TripGroups groupTrips(SortOrder sortOrder) {
    String orderBy = null;
    switch (sortOrder) {
      case DATE:
        orderBy = "trip_id DESC";
        break;
      case DISTANCE:
        orderBy = "distance";
        break;
      case DURATION:
        orderBy = "duration";
        break;
    }

    String lastGroup = null;
    // Keyed by the final title with its count appended; the titles list keeps the display order
    // that the HashMap does not.
    HashMap<String, List<Trip>> groups = new HashMap<String, List<Trip>>();
    List<Trip> trips = new ArrayList<Trip>();
    List<String> titles = new ArrayList<String>();
    Cursor cursor = database.query("trips", columns, null, null, null, null, orderBy);

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Trip trip = cursorToTrip(cursor);
      // This runs for every sort order, so a trip_id that is not a plain number makes Long.valueOf
      // throw even when sorting by distance or duration.
      String formattedDate = CarAutoUtils.formatTime(Long.valueOf(trip.getTripId()), dateFormat);
      String title;
      switch (sortOrder) {
        case DISTANCE:
          Float preferredDistance =
              CarAutoUtils.getDistanceInPreferredUnit(trip.getDistance(), context);
          // Buckets are half-open with the lower bound included: 10.0 falls in 10 - 50 and 500.0
          // in > 500.
          if (preferredDistance < 10.0f) {
            title = "< 10 " + CarAutoUtils.getSpeedUnitSettings(context).getDistanceUnit();
          } else if (preferredDistance >= 10.0f && preferredDistance < 50.0f) {
            title = "10 - 50 " + CarAutoUtils.getSpeedUnitSettings(context).getDistanceUnit();
          } else if (preferredDistance >= 50.0f && preferredDistance < 100.0f) {
            title = "50 - 100 " + CarAutoUtils.getSpeedUnitSettings(context).getDistanceUnit();
          } else if (preferredDistance >= 100.0f && preferredDistance < 500.0f) {
            title = "100 - 500 " + CarAutoUtils.getSpeedUnitSettings(context).getDistanceUnit();
          } else {
            title = "> 500 " + CarAutoUtils.getSpeedUnitSettings(context).getDistanceUnit();
          }
          break;
        case DURATION:
          // Integer division truncates: 899999 ms gives 899 s, still under 900, so the trip goes
          // in < 15 min.
          Integer durationSeconds = trip.getDuration() / 1000;
          if (durationSeconds < 15 * 60) { // < 15 min
            title = "< 15 min";
          } else if (durationSeconds >= 15 * 60
              && durationSeconds < 30 * 60) { // 15 - 30 min
            title = "15 - 30 min";
          } else if (durationSeconds >= 30 * 60
              && durationSeconds < 60 * 60) { // 30 - 60 min
            title = "30 - 60 min";
          } else { // > 60 min
            title = "> 60 min";
          }
          break;
        case DATE:
        default:
          title = formattedDate;
          break;
      }
      if (lastGroup != null) {
        if (title.compareTo(lastGroup) != 0) {
          // Closes the previous run. For example, lastGroup "15 - 30 min" with three trips becomes
          // "15 - 30 min (3)", which serves as both the list entry and the map key.
          String groupTitle = String.format(lastGroup + " (%1s)", trips.size());
          titles.add(groupTitle);
          groups.put(groupTitle, trips);
          trips = new ArrayList<Trip>();
          lastGroup = title;
        }
      } else {
        lastGroup = title;
      }
      trips.add(trip);
      cursor.moveToNext();
      // EOF
      if (cursor.isAfterLast()) {
        // Add the last group at the end
        title = String.format(lastGroup + " (%1s)", trips.size());
        titles.add(title);
        groups.put(title, trips);
      }
    }

    cursor.close();
    return new TripGroups(titles, groups);
  }

  /**
   * Matches trips whose start and end lie within 0.0015 degrees of the given points on each of the
   * four coordinates. All four arguments must be non-null, since toString is called on each. The
   * result always has the single similarPaths title, even when nothing matches.
   */
  public TripGroups findSimilar(
      Double startLat, Double startLong, Double endLat, Double endLong, SortOrder sortOrder) {
    String orderBy = null;
    switch (sortOrder) {
      case DATE:
        orderBy = "trip_id DESC";
        break;
      case DISTANCE:
        // Later columns only break ties: equal distances are ordered by duration, then by
        // descending average speed.
        orderBy = "distance,duration,avg_speed DESC";
        break;
      case DURATION:
        orderBy = "duration,avg_speed DESC,distance";
        break;
    }

    HashMap<String, List<Trip>> groups = new HashMap<String, List<Trip>>();
    List<Trip> trips = new ArrayList<Trip>();
    List<String> titles = new ArrayList<String>();
    Cursor cursor =
        database.query(
            "trips",
            columns,
            "abs(start_lat-?)<=0.0015 AND abs(start_long-?)<=0.0015 AND abs(end_lat-?)<=0.0015 AND abs(end_long-?)<=0.0015",
            new String[] {
              startLat.toString(), startLong.toString(), endLat.toString(), endLong.toString(),
            },
            null,
            null,
            orderBy);

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      Trip trip = cursorToTrip(cursor);
      trips.add(trip);
      cursor.moveToNext();
    }
    titles.add(context.getString(R.string.similarPaths));
    groups.put(context.getString(R.string.similarPaths), trips);

    cursor.close();
    return new TripGroups(titles, groups);
  }

  public void open() {
    database = helper.getWritableDatabase();
  }

  /**
   * Overwrites every column except trip_id with the Trip's current values; an id with no row
   * changes nothing.
   */
  public void updateTrip(Trip trip) {
    String tripId = trip.getTripId();

    ContentValues values = new ContentValues();
    values.put("distance", trip.getDistance());
    values.put("start_descr", trip.getStartDescription());
    values.put("end_descr", trip.getEndDescription());
    values.put("avg_speed", trip.getAvgSpeed());
    values.put("duration", trip.getDuration());
    values.put("start_lat", trip.getStartLat());
    values.put("start_long", trip.getStartLong());
    values.put("end_lat", trip.getEndLat());
    values.put("end_long", trip.getEndLong());
    values.put("optimal", trip.getOptimal());
    values.put("stored", trip.getStored());
    values.put("cost", trip.getCost());

    // UPDATE trips SET values WHERE trip_id=?;
    database.update("trips", values, "trip_id = ?", new String[] {String.valueOf(tripId)});
  }

  public void close() {
    helper.close();
  }

  /**
   * Deletes only the trips row; rows in trip_positions with this trip_id stay until
   * TripPositionDao.deleteForTrip removes them.
   */
  public void deleteTrip(Trip trip) {
    String tripId = trip.getTripId();
    database.delete("trips", "trip_id = ?", new String[] {String.valueOf(tripId)});
  }
}
