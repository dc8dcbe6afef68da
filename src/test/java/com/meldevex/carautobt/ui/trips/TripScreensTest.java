/*
 * Robolectric tests that drive the trip list, tabbed list and map screens against the real TripDao
 * and TripPositionDao. Each test seeds trips through record or insertTrip, builds an activity and
 * acts on it through long presses, menu items, buttons or dialog buttons. It then idles the main
 * looper so posted work runs, and checks both the screen and the database. MapActivity's static
 * fields are shared state: currentTrip is reset before each test, and googleMap and trips are read
 * back after openMap.
 */
package com.meldevex.carautobt.ui.trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.meldevex.carautobt.R;
import com.meldevex.carautobt.TripsActivity;
import com.meldevex.carautobt.store.Trip;
import com.meldevex.carautobt.store.TripDao;
import com.meldevex.carautobt.store.TripGroups;
import com.meldevex.carautobt.store.TripPositionDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripScreensTest {
    private static final double LAT = 45.0;
    private static final double LNG = 9.0;
    /**
     * Degrees of latitude per metre on a sphere of 6,371 km radius (about 111195 m per degree), so
     * 600 m is about 0.0054°.
     */
    private static final double DEGREES_PER_METRE = 1 / 111195.0;
    private Application app;
    private TripDao trips;
    private TripPositionDao positions;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        trips = new TripDao(app);
        trips.open();
        positions = new TripPositionDao(app);
        positions.open();
        // A static field outlives its activity, so it is cleared to keep one test's trip out of
        // the next.
        MapActivity.currentTrip = null;
    }

    @After
    public void tearDown() {
        trips.close();
        positions.close();
    }

    private static long time(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day, 8, 0, 0);
        // Calendar.set leaves the current milliseconds in place, so they are zeroed to make a date
        // give the same id on every run.
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** A trip north along 9E, one position a minute at the given speeds (m/s), 600 m apart. */
    private String record(long start, int storedDistance, float... speeds) {
        String id = String.valueOf(start);
        // The stored end matches the last position: three speeds put it 2 × 600 m = 1200 m north
        // of the start.
        double endLat = LAT + 600 * (speeds.length - 1) * DEGREES_PER_METRE;
        trips.insertTrip(id, storedDistance, "", "", 0f, 0, LAT, LNG, endLat, LNG, 0, 0);
        for (int i = 0; i < speeds.length; i++) {
            // Positions are keyed a whole minute apart, so five speeds span 240000 ms.
            positions.insertPosition(String.valueOf(start + i * 60000L), id, LAT + 600 * i * DEGREES_PER_METRE, LNG, speeds[i]);
        }
        return id;
    }

    @Test
    public void listGroupsByMonthAndDeletesALongPressedTrip() {
        String june = record(time(2026, Calendar.JUNE, 3), 1200, 10f, 10f, 10f);
        record(time(2026, Calendar.JULY, 4), 1200, 10f, 10f, 10f);
        record(time(2026, Calendar.JULY, 9), 1200, 10f, 10f, 10f);

        TripsActivity activity = Robolectric.buildActivity(TripsActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.lvExp);
        // Two month groups, newest first: July holds two trips, June one.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("July 2026 (2)", list.getExpandableListAdapter().getGroup(0));

        list.expandGroup(1);
        long packed = ExpandableListView.getPackedPositionForChild(1, 0);
        // The id argument carries the packed position of group 1, child 0, which is June's only
        // trip; the view is null and the flat position 0.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, packed);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the confirmation posted before the database is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The first group of the DAO's date grouping, July, still has both trips; only June's trip
        // and its positions are gone.
        assertEquals(2, trips.groupTrips(TripDao.SortOrder.DATE).getGroups().values().iterator().next().size());
        assertTrue(positions.getPositionsForTrip(june).isEmpty());

        shadowOf(activity).clickMenuItem(R.id.action_order_by_distance);
        deleteFirst(list);
        // Both remaining trips are 1200 m, so after one more delete the under-10 km band holds
        // one.
        assertEquals("< 10 Km (1)", list.getExpandableListAdapter().getGroup(0));
    }

    private static void deleteFirst(ExpandableListView list) {
        long packed = ExpandableListView.getPackedPositionForChild(0, 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, packed);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deletingASimilarTripKeepsTheFilteredList() {
        String first = record(time(2026, Calendar.JUNE, 3), 1200, 10f, 10f, 10f);
        record(time(2026, Calendar.JUNE, 4), 1200, 10f, 10f, 10f);
        record(time(2026, Calendar.JUNE, 5), 2400, 10f, 10f, 10f, 10f, 10f);
        Intent similar = new Intent(app, TripsActivity.class).putExtra("filterTrips", first);
        TripsActivity activity = Robolectric.buildActivity(TripsActivity.class, similar).setup().get();
        ExpandableListView list = activity.findViewById(R.id.lvExp);
        // Two of the three trips are listed; the third runs 2400 m rather than 1200 m.
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        Trip deleted = (Trip) list.getExpandableListAdapter().getChild(0, 0);

        deleteFirst(list);
        // After the delete the list keeps the similar-paths group with the one other trip, instead
        // of showing the unfiltered list.
        assertEquals(app.getString(R.string.similarPaths), list.getExpandableListAdapter().getGroup(0));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(!deleted.getTripId().equals(((Trip) list.getExpandableListAdapter().getChild(0, 0)).getTripId()));
    }

    private MapActivity openMap(String tripId) {
        Intent intent = new Intent(app, MapActivity.class).putExtra("tripId", tripId).putExtra("filterOn", false);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void mapDrawsTheTrackAndSavesItsCorrectionsOnce() {
        long start = time(2026, Calendar.MAY, 5);
        // A stored distance of 0 lets the test see what the map writes back; speeds rise from 3 to
        // 40 m/s over five positions 600 m apart.
        String id = record(start, 0, 3f, 10f, 20f, 35f, 40f);
        String similar = record(time(2026, Calendar.MAY, 6), 2400, 10f, 10f, 10f, 10f, 10f);
        // A stray fix at 0°, 0° between the second and third positions, thousands of kilometres
        // off the track.
        positions.insertPosition(String.valueOf(start + 90000L), id, 0, 0, 10f);
        Trip stored = trips.getTrip(id);
        stored.setStartLat(LAT + 0.001);
        stored.setStartDescription("Via Roma 1");
        trips.updateTrip(stored);

        openMap(id);

        List<Polyline> lines = MapActivity.googleMap.getPolylines();
        // One line per recorded speed, expected from the slowest (3 m/s, red) to the fastest (40
        // m/s, blue).
        int[] colours = {R.color.red, R.color.orange, R.color.yellow, R.color.green, R.color.blue};
        assertEquals(colours.length, lines.size());
        for (int i = 0; i < colours.length; i++) {
            assertEquals(app.getColor(colours[i]), lines.get(i).getColor());
        }
        assertEquals(2, MapActivity.googleMap.getMarkers().size());

        Trip saved = trips.getTrip(id);
        // Four 600 m steps give 2400 m, with 2 m of slack for rounding; counting the stray fix
        // would add thousands of kilometres.
        assertTrue("distance " + saved.getDistance(), Math.abs(saved.getDistance() - 2400) <= 2);
        assertEquals(240000, (int) saved.getDuration());
        // Metres over milliseconds times 1000 gives m/s: 2400 × 1000 / 240000 = 10.
        assertEquals(saved.getDistance() * 1000f / 240000, saved.getAvgSpeed(), 0.001f);
        // Five positions remain, so the stray fix is gone from the store.
        assertEquals(5, positions.getPositionsForTrip(id).size());
        assertEquals("the lookup finds nothing offline", "Via Roma 1", saved.getStartDescription());

        assertEquals(2, MapActivity.trips.size());
        assertTrue(MapActivity.trips.get(0).getTripId().equals(similar) || MapActivity.trips.get(1).getTripId().equals(similar));
    }

    @Test
    public void distanceWithinTenPercentIsKeptAndLongStopsGetAWaitingMarker() {
        long start = time(2026, Calendar.MAY, 5);
        String id = record(start, 1750, 10f, 10f, 10f, 10f);
        // A stop at 0 m/s 30 s after the last position, then moving again at the same spot 60 s
        // later.
        positions.insertPosition(String.valueOf(start + 180000L + 30000L), id, LAT + 1800 * DEGREES_PER_METRE, LNG, 0f);
        positions.insertPosition(String.valueOf(start + 180000L + 90000L), id, LAT + 1800 * DEGREES_PER_METRE, LNG, 10f);

        openMap(id);

        // The track measures 1800 m; 50 m off the stored 1750 m is 2.9%, under ten percent, so the
        // stored value stands.
        assertEquals(1750, (int) trips.getTrip(id).getDistance());
        boolean waiting = false;
        for (Marker marker : MapActivity.googleMap.getMarkers()) {
            if (app.getString(R.string.waiting).equals(marker.getTitle())) waiting = true;
        }
        assertTrue(waiting);
    }

    @Test
    public void tabbedListCyclesItsOrderOnTheFilterBroadcast() {
        record(time(2026, Calendar.MAY, 5), 200000, 10f, 10f);
        record(time(2026, Calendar.MAY, 6), 5000, 10f, 10f);
        TripsTabbedActivity activity = Robolectric.buildActivity(TripsTabbedActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        ExpandableListView list = (ExpandableListView) pager.getChildAt(0).findViewById(R.id.lvExp);
        assertEquals("May 2026 (2)", list.getExpandableListAdapter().getGroup(0));

        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Looked up again so the check reads whatever view the first page shows after the
        // broadcast.
        list = (ExpandableListView) pager.getChildAt(0).findViewById(R.id.lvExp);
        // The 5 km trip is alone in the under-10 km band, listed first; the 200 km trip sits in a
        // later band.
        assertEquals("< 10 Km (1)", list.getExpandableListAdapter().getGroup(0));
    }

    @Test
    public void groupsByDistanceAndDurationBands() {
        // Band edges: 9940 m is under 10 km, 10000 m opens 10–50 km and 500000 m counts as above
        // 500 km; 899999 ms, one short of 15 minutes, is under 15 min, 900000 ms opens 15–30 min
        // and 3600000 ms, exactly 60 minutes, counts as above 60.
        trips.insertTrip("1000", 9940, "", "", 0f, 899999, LAT, LNG, LAT, LNG, 0, 0);
        trips.insertTrip("2000", 10000, "", "", 0f, 900000, LAT, LNG, LAT, LNG, 0, 0);
        trips.insertTrip("3000", 500000, "", "", 0f, 3600000, LAT, LNG, LAT, LNG, 0, 1);
        assertEquals(0f, trips.getTrip("3000").getCost(), 0f);
        TripGroups byDistance = trips.groupTrips(TripDao.SortOrder.DISTANCE);
        // Only bands holding a trip get a title, in ascending order.
        assertEquals(List.of("< 10 Km (1)", "10 - 50 Km (1)", "> 500 Km (1)"), byDistance.getTitles());
        TripGroups byDuration = trips.groupTrips(TripDao.SortOrder.DURATION);
        assertEquals(List.of("< 15 min (1)", "15 - 30 min (1)", "> 60 min (1)"), byDuration.getTitles());
    }

    @Test
    public void mapMenuDeletesTheTripAfterConfirmation() {
        String id = record(time(2026, Calendar.MAY, 5), 1800, 10f, 10f, 10f, 10f);
        MapActivity activity = openMap(id);
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        shadowOf(Looper.getMainLooper()).idle();
        // The map screen confirms in a SweetAlert dialog, so its confirm button is looked up in
        // the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(trips.groupTrips(TripDao.SortOrder.DATE).getTitles().isEmpty());
        assertTrue(positions.getPositionsForTrip(id).isEmpty());
        assertTrue(MapActivity.googleMap.getPolylines().isEmpty());
    }
}
