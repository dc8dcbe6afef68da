/*
 * Creates the trips and trip_positions tables through SQLiteOpenHelper and copies the database
 * file to and from a backup path built by AppState. Any version change drops and recreates both
 * tables. backup reads the live file as it stands, while restore closes the helper, overwrites the
 * live file with the backup and reopens it once.
 */
package com.meldevex.carautobt.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.consent.CarAutoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TripDatabase extends SQLiteOpenHelper {
  // database version
  private static final int DATABASE_VERSION = 9;

  // database name
  private static final String DATABASE_NAME = "trip_computer.db";

  private String databasePath;

  private static SQLiteDatabase database;

  private Context context;

  public TripDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
    this.context = context;
    // The file the helper opens, so that backup and restore copy the live database as raw bytes.
    this.databasePath = this.context.getDatabasePath(DATABASE_NAME).getPath();
  }

  private boolean isExternalStorageMounted() {
    boolean result = false;
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      result = true;
    }
    return result;
  }

  public void deleteDatabase() {
    this.context.deleteDatabase(DATABASE_NAME);
  }

  /**
   * Returns false and leaves the live file untouched when no backup exists, though the helper is
   * closed either way. The reopen lets SQLiteOpenHelper check the copied file's version, so a
   * backup from an older version goes through onUpgrade and comes back empty.
   */
  public boolean restore() throws IOException {
    String backupDBPath = AppState.getDataDir() + AppState.getBackupFileName();
    close();

    File backupDB = new File(backupDBPath);
    File currentDB = new File(databasePath);
    if (backupDB.exists()) {
      CarAutoUtils.copyFile(new FileInputStream(backupDB), new FileOutputStream(currentDB));

      SQLiteDatabase db = getWritableDatabase();
      db.close();
      return true;
    }
    return false;
  }

  /**
   * Does nothing when external storage is not mounted. It copies in 1 KB chunks, and read returns
   * -1 at the end, which stops the loop.
   */
  public void backup() throws IOException {
    if (isExternalStorageMounted()) {

      File currentDB = new File(databasePath);

      FileInputStream instream = new FileInputStream(currentDB);

      String backupDBPath = AppState.getDataDir() + AppState.getBackupFileName();

      OutputStream outstream = new FileOutputStream(backupDBPath);
      byte[] buff = new byte[1024];
      int length;
      while ((length = instream.read(buff)) > 0) {
        outstream.write(buff, 0, length);
      }

      outstream.flush();
      outstream.close();
      instream.close();
    }
  }

  /**
   * Dropping first lets onUpgrade reuse this method. trip_positions has no key and ties its rows
   * to a trip only by the trip_id text.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    database = db;
    db.execSQL("DROP TABLE IF EXISTS trips");
    db.execSQL("DROP TABLE IF EXISTS trip_positions");
    db.execSQL(
        "create table trips(trip_id text primary key not null, distance integer not null, avg_speed real not null, duration integer not null, start_lat real not null, start_long real not null, end_lat real not null, end_long real not null, start_descr text, end_descr text, optimal integer not null, stored integer not null, cost real not null);");
    db.execSQL(
        "create table trip_positions(trip_position_id text not null, trip_id text not null, gps_lat real not null, gps_long real not null, speed real not null);");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(
        TripDatabase.class.getName(),
        "Upgrading database from version "
            + oldVersion
            + " to "
            + newVersion
            + ", which will destroy all old data");
    onCreate(db);
  }
}
