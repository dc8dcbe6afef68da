/*
 * Robolectric tests of the parking locator screen and its home-screen widget. setUp grants fine
 * location and stores a parking spot. Each test then writes a walker position into the shared
 * GpsFix from GPSTracker.getLocationData, opens LocatorActivity and idles the main looper so
 * posted work has run before texts and markers are read. The walker always stands due north of the
 * spot at the same longitude, so only the north offset sets the distance.
 */
package com.meldevex.carautobt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.meldevex.carautobt.services.GPSTracker;
import com.meldevex.carautobt.unlock.model.GpsFix;
import com.meldevex.carautobt.widgets.LocatorWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocatorActivityTest {
    /**
     * Metres in one degree of latitude on a sphere of radius 6371 km (6371000 × π / 180); 120.5 m
     * north becomes about 0.0010837 degrees.
     */
    private static final double DEGREES_PER_METRE = 1 / 111195.0;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The spot is stored as strings, the form the last test parses back with
        // Double.parseDouble.
        prefs.edit().putString("gps_latitude", "45.0").putString("gps_longitude", "9.0").commit();
    }

    private static void walkerAt(double metresNorth, int satellitesInFix) {
        // Writes into the shared instance rather than a new GpsFix, so the activity opened next
        // reads these values; in-view satellites stay at 9.
        GpsFix fix = GPSTracker.getLocationData();
        fix.setLatitude(45.0 + metresNorth * DEGREES_PER_METRE);
        fix.setLongitude(9.0);
        fix.setAccuracy(4.6f);
        fix.setSatellitesInFix(satellitesInFix);
        fix.setSatellites(9);
        fix.setProvider("gps");
    }

    private LocatorActivity open() {
        LocatorActivity activity = Robolectric.buildActivity(LocatorActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The markers of the map page's map. */
    private static List<Marker> markers(LocatorActivity activity) {
        // A one-element array lets the lambda hand the map out; the markers are read right after
        // getMapAsync, so this relies on the callback having run by then.
        final GoogleMap[] map = new GoogleMap[1];
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // The map sits inside one pager page, so each page's child fragments are searched for
            // it.
            Fragment mapFragment = page.getChildFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) ((SupportMapFragment) mapFragment).getMapAsync(m -> map[0] = m);
        }
        return map[0].getMarkers();
    }

    private static int icon(Marker marker) {
        return marker.getIcon().getResourceId();
    }

    @Test
    public void mapPageShowsTheParkingSpotAndTheDistanceToTheWalker() {
        walkerAt(120.5, 5);
        LocatorActivity activity = open();

        assertEquals("120 m", ((TextView) activity.findViewById(R.id.distanceText)).getText().toString());
        // Accuracy 4.6 shows as 4 m: the fraction is dropped, not rounded up to 5.
        assertEquals("4 m", ((TextView) activity.findViewById(R.id.precisionText)).getText().toString());
        // In-fix count before in-view count.
        assertEquals("5/9", ((TextView) activity.findViewById(R.id.satsText)).getText().toString());
        List<Marker> markers = markers(activity);
        // At 120 m both markers show, the car at the spot first and then the walker.
        assertEquals(2, markers.size());
        assertEquals(R.drawable.icon_car_marker, icon(markers.get(0)));
        assertEquals(R.drawable.icon_man_walking, icon(markers.get(1)));
    }

    @Test
    public void withinSixMetresOnlyTheParkingMarkerShows() {
        walkerAt(5, 5);
        List<Marker> markers = markers(open());
        // At 5 m the two markers merge into a single man-and-car marker.
        assertEquals(1, markers.size());
        assertEquals(R.drawable.icon_man_car, icon(markers.get(0)));
    }

    @Test
    public void walkerIsUndecidedUnderThreeSatellitesInFix() {
        walkerAt(120, 2);
        List<Marker> markers = markers(open());
        // With only 2 satellites in fix, the walker (index 1 at this distance) gets the undecided
        // icon.
        assertEquals(R.drawable.icon_man_undecided, icon(markers.get(1)));
    }

    @Test
    public void refusedUnlockShowsTheUnlockDialogWhoseCloseExits() {
        // With checkActivities on, an intent that no installed activity handles cannot be started,
        // which the screen takes as a refused unlock.
        shadowOf(app).checkActivities(true);
        LocatorActivity activity = open();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unlock_alert_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedLocationIsNotAskedAgainOnResume() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<LocatorActivity> controller = Robolectric.buildActivity(LocatorActivity.class).setup();
        // The request made during setup is kept so it can be compared after resume.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();

        // The denial is delivered, then the activity is paused and resumed; if resume asked again,
        // the last request would be a new object and assertSame would fail.
        controller.get().onRequestPermissionsResult(2, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();
        assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
    }

    @Test
    public void widgetShowsTheSavedSpot() {
        prefs.edit().putString("park_time", "1781000000000").commit();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // createWidget builds the provider and runs its update, so the view already shows the
        // saved spot; with no address stored, the address line shows the not-available text.
        int id = shadowOf(manager).createWidget(LocatorWidget.class, R.layout.locator_widget);
        View widget = shadowOf(manager).getViewFor(id);

        assertEquals(app.getString(R.string.service_not_available),
                ((TextView) widget.findViewById(R.id.addressText)).getText().toString());
        // The expected time is built with the same helper and kk:mm pattern, so it follows
        // whatever zone that helper uses.
        assertEquals(com.meldevex.carautobt.consent.CarAutoUtils.formatTime(1781000000000L, "kk:mm"),
                ((TextView) widget.findViewById(R.id.timeText)).getText().toString());
    }

    @Test
    public void feetWithoutMetricUnits() {
        // speed_unit 1 selects the non-metric system, so the distance is given in feet.
        prefs.edit().putString("speed_unit", "1").commit();
        walkerAt(100, 5);
        LocatorActivity activity = open();
        assertEquals("324 ft", ((TextView) activity.findViewById(R.id.distanceText)).getText().toString());
    }

    @Test
    public void updateParkingSavesTheCurrentFixAsTheSpot() {
        walkerAt(250, 5);
        LocatorActivity activity = open();
        // The menu item first shows a confirmation, and only its positive button saves the spot.
        shadowOf(activity).clickMenuItem(R.id.action_update_parking);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The walker's position 250 m north becomes the stored spot, and park_time gets a positive
        // value.
        assertEquals(45.0 + 250 * DEGREES_PER_METRE, Double.parseDouble(prefs.getString("gps_latitude", "0")), 1e-9);
        assertEquals(9.0, Double.parseDouble(prefs.getString("gps_longitude", "0")), 1e-9);
        assertTrue(Long.parseLong(prefs.getString("park_time", "0")) > 0);
        // Spot and walker now coincide, so the distance reads 0 m.
        assertEquals("0 m", ((TextView) activity.findViewById(R.id.distanceText)).getText().toString());
    }
}
