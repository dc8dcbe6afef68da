/*
 * Inserts, lists and deletes GPS samples in trip_positions, using its own TripDatabase helper over
 * the same database file as TripDao. open must be called before any other method, since it alone
 * sets the database field, and close releases it.
 */
package com.meldevex.carautobt.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TripPositionDao {
  private SQLiteDatabase database;
  private TripDatabase helper;
  private String[] columns = {
    "trip_position_id", "trip_id", "gps_lat", "gps_long", "speed",
  };

  /**
   * Does not open the database; call open before inserting or querying.
   */
  public TripPositionDao(Context context) {
    helper = new TripDatabase(context);
  }

  private TripPosition cursorToPosition(Cursor cursor) {
    TripPosition position = new TripPosition();
    position.setTripPositionId(cursor.getString(0));
    position.setTripId(cursor.getString(1));
    position.setLat(cursor.getDouble(2));
    position.setLng(cursor.getDouble(3));
    position.setSpeed(cursor.getFloat(4));
    return position;
  }

  /**
   * trip_position_id has no unique constraint, so a repeated id adds a second row, and the
   * read-back returns whichever matching row the query yields first.
   */
  public TripPosition insertPosition(
      String tripPositionId, String tripId, double lat, double lng, float speed) {
    ContentValues values = new ContentValues();
    values.put("trip_position_id", tripPositionId);
    values.put("trip_id", tripId);
    values.put("gps_lat", lat);
    values.put("gps_long", lng);
    values.put("speed", speed);

    database.insert("trip_positions", null, values);

    Cursor cursor =
        database.query(
            "trip_positions",
            columns,
            "trip_position_id = ?",
            new String[] {String.valueOf(tripPositionId)},
            null,
            null,
            null);

    cursor.moveToFirst();
    TripPosition position = cursorToPosition(cursor);
    cursor.close();
    return position;
  }

  public void open() {
    database = helper.getWritableDatabase();
  }

  /**
   * Removes every sample of the trip; a trip with none leaves the table unchanged.
   */
  public void deleteForTrip(String tripId) {
    database.delete("trip_positions", "trip_id = ?", new String[] {String.valueOf(tripId)});
  }

  /** Removes the one position recorded at this id (its time in ms). */
  public void delete(String tripPositionId) {
    database.delete(
        "trip_positions", "trip_position_id = ?", new String[] {String.valueOf(tripPositionId)});
  }

  /**
   * The query has no ORDER BY, so positions come back in whatever order SQLite returns. With no
   * match the list is empty, not null.
   */
  public List<TripPosition> getPositionsForTrip(String tripId) {
    List<TripPosition> positions = new ArrayList<TripPosition>();
    Cursor cursor =
        database.query(
            "trip_positions",
            columns,
            "trip_id = ?",
            new String[] {String.valueOf(tripId)},
            null,
            null,
            null);

    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      TripPosition position = cursorToPosition(cursor);
      positions.add(position);
      cursor.moveToNext();
    }

    cursor.close();
    return positions;
  }

  public void close() {
    helper.close();
  }
}
