/*
 * Runs GPSTracker through Robolectric with simulated GNSS status and GPS fixes, then checks trip
 * rows, stored positions, preferences and the tracker's static trip state. One ServiceController
 * is kept per test, so every command reaches the same service instance, and tearDown stops it.
 * Each fix advances the clock 20 s and idles the main looper, so the tracker sees evenly spaced,
 * timed fixes. Satellite status is sent before fixes, because distance is only counted with enough
 * satellites in fix and good accuracy. The tests also cover deleting short trips, resuming a
 * stored trip id, and sniffing mode, which opens the UI and later stops itself.
 */
package com.meldevex.carautobt.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.meldevex.carautobt.MainStartActivity;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.store.TripDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GPSTrackerTest {
    private Application app;
    private SharedPreferences prefs;
    private ServiceController<GPSTracker> controller;
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppState.setMainScreenActive(false);
    }

    @After
    public void tearDown() {
        // Stopping the service ends the tracker's trip state, which is static, before the next
        // test.
        if (controller != null) command(GPSTracker.stopServiceAction);
    }

    /**
     * The first call builds and creates the service. Later calls reuse the controller with a new
     * intent, so commands go to the same instance. The looper is idled so the command's posted
     * work is done when this returns.
     */
    private GPSTracker command(String action) {
        Intent intent = new Intent(app, GPSTracker.class).setAction(action);
        if (controller == null) {
            controller = Robolectric.buildService(GPSTracker.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        controller.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private void satellites(int inFix, int visible) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < visible; i++) {
            // Satellites get ids 1 to visible, and only the first inFix are marked as used in the
            // fix; for example, (5, 8) gives eight in view and five in fix.
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 45f, 90f, true, true, i < inFix,
                    false, 0f, false, 0f);
        }
        shadowOf(locationManager).simulateGnssStatus(builder.build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix 20 s after the last one, at metres north of 45N 9E. */
    private void fix(double metresNorth, float speed, float accuracy) {
        // The clock moves first, so each fix is 20 s after the previous one and its time and
        // elapsed-realtime values differ from the last fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // 111195 m per degree of latitude; 150 m north is 150 / 111195 ≈ 0.001349° added to 45.
        location.setLatitude(45.0 + metresNorth / 111195.0);
        location.setLongitude(9.0);
        location.setSpeed(speed);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens TripDatabase, runs a query that yields one value, and returns the first column of the
     * first row. The cursor and helper are always closed, even if the read fails.
     */
    private int count(String sql) {
        TripDatabase helper = new TripDatabase(app);
        try (Cursor cursor = helper.getReadableDatabase().rawQuery(sql, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            helper.close();
        }
    }

    @Test
    public void recordsADriveAsOneTripWithItsDistanceAndPositions() {
        GPSTracker service = command(GPSTracker.GpsMode.DEFAULT.toString());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(GPSTracker.isTripActive());
        assertEquals(1, count("select count(*) from trips"));
        String tripId = prefs.getString("trip_id", "");

        satellites(5, 8);
        // Five fixes 150 m apart give four steps, 4 × 150 = 600 m; the check below allows ±2 m for
        // rounding of the stored distance.
        for (int i = 0; i <= 4; i++) fix(150 * i, 10f, 5f);
        command(GPSTracker.endTripAction);

        assertEquals(1, count("select count(*) from trips"));
        int distance = count("select distance from trips where trip_id = '" + tripId + "'");
        assertTrue("distance " + distance, Math.abs(distance - 600) <= 2);
        assertTrue(count("select count(*) from trip_positions where trip_id = '" + tripId + "'") >= 2);
        // The running total is kept as a string preference and must include the roughly 600 m of
        // this trip.
        assertTrue(Float.parseFloat(prefs.getString("overall_distance", "0")) >= 598f);
        // Ending the trip clears trip_id to "", and the default "x" shows the key was written, not
        // missing.
        assertEquals("", prefs.getString("trip_id", "x"));
        assertFalse(GPSTracker.isTripActive());
    }

    @Test
    public void tripOfAHundredMetresOrLessIsDeleted() {
        command(GPSTracker.GpsMode.DEFAULT.toString());
        satellites(5, 8);
        fix(0, 10f, 5f);
        fix(90, 10f, 5f);
        command(GPSTracker.endTripAction);

        assertEquals(0, count("select count(*) from trips"));
        assertEquals(0, count("select count(*) from trip_positions"));
        assertEquals("", prefs.getString("trip_id", "x"));
    }

    @Test
    public void crashedTripIsResumedInsteadOfANewRow() {
        // A trip_id left in preferences makes the tracker continue that trip. No new trips row is
        // inserted, and positions are written under the old id.
        prefs.edit().putString("trip_id", "1700000000000").commit();
        command(GPSTracker.GpsMode.DEFAULT.toString());
        assertTrue(GPSTracker.isTripActive());
        assertEquals(0, count("select count(*) from trips"));

        satellites(5, 8);
        fix(0, 10f, 5f);
        assertEquals(1, count("select count(*) from trip_positions where trip_id = '1700000000000'"));
    }

    @Test
    public void fixesWithFewSatellitesOrPoorAccuracyAddNoDistance() {
        command(GPSTracker.GpsMode.DEFAULT.toString());
        // Only 2 of 8 satellites are in fix, so the 200 m step adds no distance.
        satellites(2, 8);
        fix(0, 10f, 5f);
        fix(200, 10f, 5f);
        assertEquals(0f, GPSTracker.getTripStats().getCurrentDistance(), 0f);

        satellites(5, 8);
        // Enough satellites now, but 80 m accuracy also blocks distance; the tracker still reports
        // the satellite counts.
        fix(400, 10f, 80f);
        fix(600, 10f, 80f);
        assertEquals(0f, GPSTracker.getTripStats().getCurrentDistance(), 0f);
        assertEquals(5, GPSTracker.getLocationData().getSatellitesInFix());
        assertEquals(8, GPSTracker.getLocationData().getSatellitesInView());
    }

    @Test
    public void sniffingStartsTheUiOnTheSixthFastFixAndStopsAfterFiveMinutes() {
        command(GPSTracker.GpsMode.SNIFFING.toString());
        for (int i = 0; i < 5; i++) fix(100 * i, 10f, 5f);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        fix(600, 10f, 5f);
        Intent ui = shadowOf(app).getNextStartedActivity();
        assertEquals(MainStartActivity.class.getName(), ui.getComponent().getClassName());

        // After five more minutes plus the 20 s in fix(), the next fix makes the service stop
        // itself and sets gpsState to IDLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        fix(700, 10f, 5f);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(GPSTracker.GpsMode.IDLE.toString(), GPSTracker.gpsState);
    }
}
