/*
 * Draws one stored trip on a Google Map: segments colored by speed, start, end and waiting
 * markers, a speed chart data set, and the distance and duration labels. onCreate opens both DAOs
 * and loads currentTrip, then starts initMap. initMap's async map callback runs addPositions,
 * loadTrips and setupTabs in that order, so the pager is attached only after the public static
 * fields chartFragment, tripPositions and trips are filled. addPositions also repairs the stored
 * trip from its positions (start and end points and addresses, distance, duration, average speed)
 * and saves it when anything changed. A reload broadcast handled between onResume and onPause
 * redraws a trip, and the menu offers refresh and delete.
 */
package com.meldevex.carautobt.ui.trips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.meldevex.carautobt.R;
import com.meldevex.carautobt.custom.BaseActivity;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.services.GPSTracker;
import com.meldevex.carautobt.store.Trip;
import com.meldevex.carautobt.store.TripDao;
import com.meldevex.carautobt.store.TripGroups;
import com.meldevex.carautobt.store.TripPosition;
import com.meldevex.carautobt.store.TripPositionDao;
import com.meldevex.carautobt.unlock.ProUnlock;
import com.meldevex.carautobt.unlock.ThemeConfig;
import com.meldevex.carautobt.unlock.model.UnitSettings;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapActivity extends BaseActivity {

    private static final Logger LOG = LoggerFactory.getLogger(MapActivity.class);

    static {
        new Dot();
    }

    private static final PatternItem gapPattern = new Gap(20);
    private static final PatternItem dashPattern = new Dash(20);
    /**
     * Pattern for segments that follow a long pause: a 20-pixel gap, then a 20-pixel dash,
     * repeated.
     */
    private static final List<PatternItem> patterns = Arrays.asList(
            gapPattern, dashPattern);
    /**
     * Public statics shared across the app. chartFragment holds the speed data set, tripPositions
     * the positions left after (0,0) points are removed, trips the similar trips, and currentTrip
     * the trip opened from the intent. addPositions and loadTrips overwrite them on each draw.
     */
    public static LineDataSet chartFragment;
    public static GoogleMap googleMap;
    public static Polyline mapPolyline;
    public static List<TripPosition> tripPositions;
    public static List<Trip> trips;
    public static Trip currentTrip;
    /**
     * Id of the trip most recently passed to addPositions (or received by mapReceiver). Refresh
     * and delete act on this id.
     */
    String tripId;
    ThemeConfig tripDialog;
    ViewPager2 viewPager;
    private FragmentActivity activity;
    /**
     * Tracks whether mapReceiver is registered, so onResume and onPause never register or
     * unregister it twice.
     */
    private boolean receiverRegistered = false;
    /**
     * Read from the "filterOn" extra. When true, onCreateOptionsMenu inflates no menu, so refresh
     * and delete are not offered.
     */
    private boolean filterOn = false;
    private UnitSettings unitsHelper;
    /**
     * tripDao reads and deletes positions (TripPositionDao), and tripRepository reads and updates
     * trips (TripDao). Both are created and opened only in onCreate when extras exist, and closed
     * in onDestroy.
     */
    private TripPositionDao tripDao;
    private TripDao tripRepository;
    private TextView distanceView;
    private TextView durationView;

    /**
     * Matches the same action that mapReceiver checks and that TripsTabbedActivity broadcasts from
     * its refresh item.
     */
    public static IntentFilter createReloadFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.carautobt.app.reload.data");

        return filter;
    }

    /**
     * Builds the map pager once the trip has been drawn. Swiping is disabled, so pages change only
     * through the tabs. The mediator calls configureTab for each tab to set its icon.
     */
    private void setupTabs() {
        MapPagerAdapter mapPagerAdapter = new MapPagerAdapter(
                this.getBaseContext(), activity);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(mapPagerAdapter);
        viewPager.setUserInputEnabled(false);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);

        new TabLayoutMediator(tabLayout, viewPager, this::configureTab).attach();
    }

    /**
     * Loads the trip's positions and draws them, adds the start, end and waiting markers, fills
     * the speed chart, and repairs the trip record. Any exception is logged by the catch at the
     * end, and drawing stops at that point. For example, if every position is (0,0), prevPos stays
     * null, and reading its id after the loop throws before the end marker, labels or camera fit.
     */
    private void addPositions(final String _tripId) {
        Trip trip;
        try {
            LOG.debug("addPositions");
            tripId = _tripId;
            tripPositions = tripDao.getPositionsForTrip(_tripId);
            double distance = 0, totDistance = 0;
            Long timeStart;
            List<Entry> speeds = new ArrayList<>();
            boolean save = false;
            // The trip id is parsed as the start time. Each position id is also parsed as a time,
            // and durations and gaps below are differences between these numbers.
            trip = tripRepository.getTrip(_tripId);
            float avgSpeed = trip.getAvgSpeed();
            timeStart = Long.parseLong(trip.getTripId());
            // Collects every kept point, so the camera can later fit the whole route.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            int i = 0;
            boolean calculateAvgSpeed = false;
            TripPosition prevPos = null;
            // Iterates over a copy, so removing points from tripPositions inside the loop does not
            // disturb the iteration.
            for (TripPosition tripPos : new ArrayList<>(tripPositions)) {
                // A (0,0) point is treated as having no fix: it is deleted from storage and from
                // the list. i still advances at the bottom, so chart x values skip that index.
                if (tripPos.getLat() == 0 && tripPos.getLng() == 0) {
                    tripDao.delete(tripPos.getTripPositionId());
                    tripPositions.remove(tripPos);
                } else {
                    LatLng latLng = new LatLng(tripPos.getLat(), tripPos.getLng());
                    builder.include(latLng);
                    int spd = CarAutoUtils.getSpeedInPreferredUnit(tripPos.getSpeed(), this);
                    // Chart x is the position's original index and y is its speed in the user's
                    // unit, rounded to an int by the helper.
                    speeds.add(new Entry(i, spd));
                    // The first valid point is the reference for the trip start. The start is
                    // rewritten when the stored start is (0,0), differs from this point, or still
                    // has the no-address text.
                    if (prevPos == null) {
                        if ((trip.getStartLat() == 0 && trip.getStartLong() == 0)
                                || !trip.getStartLat().equals(tripPos.getLat())
                                || !trip.getStartLong().equals(tripPos.getLng())
                                || trip.getStartDescription().compareTo(getString(R.string.no_address)) == 0) {
                            LOG.debug(
                                    String.format(
                                            "Fixing start position: (%f,%f - %s)",
                                            trip.getStartLat(), trip.getStartLong(),
                                            trip.getStartDescription()));
                            // Update trip start position
                            trip.setStartLat(tripPos.getLat());
                            trip.setStartLong(tripPos.getLng());
                            String start = GPSTracker.geocodeAddress(trip.getStartLat(),
                                    trip.getStartLong(), this.getBaseContext());
                            // A failed lookup does not overwrite an existing start description.
                            // Only an address found by geocoding replaces it.
                            if (start.compareTo(getString(R.string.no_address)) != 0) {
                                trip.setStartDescription(start);
                            }
                            save = true;
                        }

                        // A second lookup runs when the description is still the no-address text
                        // or empty. This time the result is stored even if it is the no-address
                        // text.
                        if (trip.getStartDescription().compareTo(getString(R.string.no_address)) == 0
                                || trip.getStartDescription().isEmpty()) {
                            String start = GPSTracker.geocodeAddress(trip.getStartLat(),
                                    trip.getStartLong(), this.getBaseContext());
                            trip.setStartDescription(start);
                            save = true;
                        }

                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(tripPos.getLat(), tripPos.getLng()));
                        markerOptions.title(trip.getStartDescription());
                        markerOptions.snippet(getString(R.string.departure) + ": " + CarAutoUtils
                                .formatTime(Long.parseLong(tripPos.getTripPositionId()), "dd MMM yyyy kk:mm"));
                        googleMap.addMarker(markerOptions).setIcon(BitmapDescriptorFactory
                                .fromResource(R.drawable.icon_marker_from));

                        // Setting prevPos to the first point makes its segment below zero length,
                        // so drawing starts cleanly from the start marker.
                        prevPos = tripPos;
                    }

                    // A segment's color uses the mean of its two endpoint speeds. For example,
                    // speeds of 10 and 14 give 12 before msToKmh converts it.
                    float speedKm =
                            (prevPos.getSpeed() + tripPos.getSpeed()) / 2;
                    speedKm = CarAutoUtils.msToKmh(speedKm);
                    int color;
                    // Bands after conversion: up to 20 is red, above 20 up to 50 orange, above 50
                    // up to 90 yellow, above 90 up to 110 green, and anything higher blue. For
                    // example, 50 is orange and 50.5 is yellow.
                    if (speedKm <= 20) {
                        color = getResources().getColor(R.color.red);
                    } else if (20 < speedKm && speedKm <= 50) {
                        color = getResources().getColor(R.color.orange);
                    } else if (50 < speedKm && speedKm <= 90) {
                        color = getResources().getColor(R.color.yellow);
                    } else if (90 < speedKm && speedKm <= 110) {
                        color = getResources().getColor(R.color.green);
                    } else {
                        color = getResources().getColor(R.color.blue);
                    }

                    PolylineOptions polylineOptions =
                            new PolylineOptions();
                    polylineOptions.add(new LatLng(prevPos.getLat(),
                            prevPos.getLng()), new LatLng(tripPos.getLat(), tripPos.getLng()));

                    polylineOptions.width(10);
                    polylineOptions.color(color);
                    polylineOptions.geodesic(true);

                    // The polyline is kept so the gap check below can restyle it after it has been
                    // added.
                    Polyline polyLine = googleMap.addPolyline(polylineOptions);

                    // Setting the sequence of patterns for line
                    long timeInterval =
                            Long.parseLong(tripPos.getTripPositionId()) - Long.parseLong(prevPos.getTripPositionId());
                    // Gap handling. If the previous point's converted speed is 0 and more than
                    // 20000 passed, a waiting marker shows the duration. For example, a 30000 stop
                    // gets a traffic-light marker. Otherwise, a gap over 60000 turns the segment
                    // black and dashed and sets calculateAvgSpeed, which later blocks the 10%
                    // distance correction. A stationary gap over 60000 takes the first branch
                    // only.
                    if (CarAutoUtils.msToKmh(prevPos.getSpeed()) == 0 && timeInterval > 20000) {
                        MarkerOptions markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(tripPos.getLat(), tripPos.getLng()));
                        markerOptions.title(getString(R.string.waiting));
                        markerOptions.snippet(CarAutoUtils.formatDuration(timeInterval));
                        googleMap.addMarker(markerOptions).setIcon(BitmapDescriptorFactory
                                .fromResource(R.drawable.icon_traffic_light));
                    } else if (timeInterval > 60000) {
                        calculateAvgSpeed = true;
                        polyLine.setPattern(patterns);

                        // Setting the color of the polyline
                        polyLine.setColor(getResources().getColor(R.color.black));
                    }
                    // Each segment's haversine length is added to the running total, and each
                    // point stores the cumulative distance up to itself.
                    distance = CarAutoUtils.haversineDistance(prevPos.getLat(),
                            prevPos.getLng(), tripPos.getLat(), tripPos.getLng());
                    totDistance += distance;
                    tripPos.setDistance(totDistance);
                    prevPos = tripPos;
                }
                i++;
            }

            // prevPos is now the last valid point. Its id gives the end time, and duration is end
            // minus start cast to int.
            Long timeEnd = Long.parseLong(prevPos.getTripPositionId());

            int duration = (int) (timeEnd - timeStart);

            // End repair uses the same rules as the start: rewrite when the stored end is (0,0),
            // differs from the last point, or has no address. Then geocode again if the
            // description is still missing.
            if ((trip.getEndLat() == 0 && trip.getEndLong() == 0) || !trip.getEndLat().equals(prevPos.getLat())
                    || !trip.getEndLong().equals(prevPos.getLng())
                    || trip.getEndDescription().compareTo(getString(R.string.no_address)) == 0) {
                LOG.debug(
                        String.format("Fixing end position: (%f,%f - %s)",
                                trip.getEndLat(), trip.getEndLong(), trip.getEndDescription()));
                // Update trip end position
                trip.setEndLat(prevPos.getLat());
                trip.setEndLong(prevPos.getLng());
                String end = GPSTracker.geocodeAddress(trip.getEndLat(), trip.getEndLong(), this.getBaseContext());
                if (end.compareTo(getString(R.string.no_address)) != 0) {
                    trip.setEndDescription(end);
                }
                save = true;
            }

            if (trip.getEndDescription().compareTo(getString(R.string.no_address)) == 0
                    || trip.getEndDescription().isEmpty()) {
                String end = GPSTracker.geocodeAddress(trip.getEndLat(), trip.getEndLong(), this.getBaseContext());
                trip.setEndDescription(end);
                save = true;
            }

            // The end marker sits on the last valid point, and its snippet is that point's time.
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(prevPos.getLat(), prevPos.getLng()));
            markerOptions.title(trip.getEndDescription());
            markerOptions.snippet(getString(R.string.arrival) + ": " + CarAutoUtils
                    .formatTime(Long.parseLong(prevPos.getTripPositionId()), "dd MMM yyyy kk:mm"));
            googleMap.addMarker(markerOptions).setIcon(BitmapDescriptorFactory
                    .fromResource(R.drawable.icon_marker_to));

            // Holds the absolute difference between the stored and computed distance. The stored
            // value is replaced when it is 0, or when no long gap was seen and the difference
            // exceeds 10% of the computed total. For example, stored 1000 and computed 1200 differ
            // by 200, which is more than 120, so 1200 is stored, truncated to an int.
            double OdoDifferencePercent = Math.abs(trip.getDistance() - totDistance);
            if (trip.getDistance() == 0
                    || (!calculateAvgSpeed && OdoDifferencePercent > totDistance * 0.1)) {
                LOG.debug(
                        String.format("Fixing distance: (%f)", CarAutoUtils.getDistanceInPreferredUnit(trip.getDistance(),
                                getBaseContext())));
                trip.setDistance((int) totDistance);
                save = true;
            }

            // The stored duration always follows the position timestamps. Any mismatch is
            // overwritten.
            if (trip.getDuration() != duration) {
                LOG.debug("Fixing duration: " + CarAutoUtils.formatDuration(trip.getDuration()));
                trip.setDuration(duration);
                save = true;
            }
            // Average speed is recomputed from the possibly corrected distance times 1000, divided
            // by duration. It is saved whenever it differs from the stored value.
            avgSpeed = (float) (trip.getDistance() * 1000) / trip.getDuration();

            if (trip.getAvgSpeed() != avgSpeed) {
                LOG.debug("Fixing avg speed: " + CarAutoUtils.getSpeedInPreferredUnit(trip.getAvgSpeed(), this) + " "
                        + unitsHelper.getSpeedUnit());
                trip.setAvgSpeed(avgSpeed);
                save = true;
            }

            // The chart label shows the current speed unit. The data set is kept in the static
            // chartFragment rather than handed to a view here.
            String label = String.format("%s (%s)", getString(R.string.speed),
                    CarAutoUtils.getSpeedUnitSettings(this).getSpeedUnit());
            chartFragment = new LineDataSet(speeds, label);

            chartFragment.setDrawFilled(true);
            chartFragment.setDrawValues(false);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.button_selector_blue);
            chartFragment.setFillDrawable(drawable);
            chartFragment.setDrawCircles(false);

            setTitle(CarAutoUtils.formatTime(timeStart, "dd MMM yyyy"));
            distanceView.setText(CarAutoUtils.getDistanceInPreferredUnit(trip.getDistance(), this) + " "
                    + unitsHelper.getDistanceUnit());
            durationView.setText(CarAutoUtils.formatDuration(trip.getDuration()));
            // The record is written only when some repair happened. currentTrip is swapped for the
            // updated object when the ids match, so the shared static does not keep stale values.
            if (save) {
                // Saving modified data
                tripRepository.updateTrip(trip);
                if (currentTrip.getTripId().compareTo(trip.getTripId()) == 0) {
                    currentTrip = trip;
                }
            }

            // builder.build() throws when no point was included, which ends in the catch below
            // without moving the camera.
            LatLngBounds bounds = builder.build();
            fitBounds(bounds);

        } catch (Exception ex) {
            LOG.debug("Exception: ", ex);
        }
    }

    /**
     * Finds trips with the same start and end as currentTrip, sorted by duration, and keeps the
     * group under the first title. This assumes findSimilar returns at least one title, which
     * includes currentTrip itself.
     */
    private void loadTrips() {
        TripGroups similar = tripRepository.findSimilar(currentTrip.getStartLat(),
                currentTrip.getStartLong(), currentTrip.getEndLat(), currentTrip.getEndLong(),
                TripDao.SortOrder.DURATION);
        trips = similar.getGroups().get(similar.getTitles().get(0));
    }

    /**
     * Everything that needs the map runs inside the async callback, on the main thread, once the
     * map is ready. The try only covers looking up the fragment and requesting the map.
     */
    private void initMap() {
        try {
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            LOG.debug("initialize Google Map");
            mapFragment.getMapAsync(map -> {
                googleMap = map;
                if (googleMap == null) {
                    LOG.debug("Calling MapsInitializer...");
                    MapsInitializer.initialize(getBaseContext());
                }

                // Order matters: positions and the repaired trip come first, then similar trips,
                // then the tabs, whose pages are built after these statics are set.
                addPositions(currentTrip.getTripId());
                loadTrips();

                setupTabs();
            });
        } catch (Exception ex) {
            LOG.debug("Exception: ", ex);
        }
    }

    /**
     * Sets the icons for the three tabs. Any other position is left without an icon.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        switch (position) {
            case 0:
                tab.setIcon(R.drawable.icon_trip);
                break;
            case 1:
                tab.setIcon(R.drawable.icon_chart);

                break;
            case 2:
                tab.setIcon(R.drawable.icon_list);
                break;

            default:
                break;
        }
    }

    /**
     * Asks before deleting. Confirming removes the trip record and then its positions, clears the
     * map, and turns the dialog into a success message whose OK closes the screen. Any failure
     * shows an error whose close button also finishes. Cancel only dismisses, and
     * setCancelable(false) means back or an outside tap cannot dismiss it.
     */
    private void showDeleteDialog() {
        tripDialog = new ThemeConfig(this);
        SweetAlertDialog.DARK_STYLE = true;
        SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(this,
                SweetAlertDialog.WARNING_TYPE);
        sweetAlertDialog.setTitleText(getString(R.string.delete_dialog_title));
        sweetAlertDialog.setContentText(getString(R.string.delete_dialog_body));
        sweetAlertDialog.setConfirmText(getString(R.string.yes));

        sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                try {
                    // Deletes the trip named by tripId, which after a reload broadcast can differ
                    // from currentTrip.
                    Trip trip = tripRepository.getTrip(tripId);
                    tripRepository.deleteTrip(trip);
                    tripDao.deleteForTrip(trip.getTripId());
                    googleMap.clear();

                    // After deletion, only a single OK button remains, leading to finish().
                    sDialog.getButton(SweetAlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
                    sDialog.setTitleText(getString(R.string.completed))
                            .setContentText(getString(R.string.delete_completed))
                            .setConfirmText("Ok")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sweetAlertDialog) {
                                    finish();
                                }
                            })
                            .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                } catch (Exception ex) {
                    LOG.debug("Exception: ", ex);
                    sDialog.setTitleText(getString(R.string.error))
                            .setContentText(getString(R.string.operationError))
                            .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                    sDialog.setConfirmText(getString(R.string.close));
                    sDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            finish();
                        }
                    });
                }
            }
        });

        sweetAlertDialog
                .setCancelText(getString(R.string.cancel))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sDialog) {
                        sDialog.dismissWithAnimation();
                    }
                });

        sweetAlertDialog.setCancelable(false);
        sweetAlertDialog.show();

    }

    /**
     * newLatLngBounds with padding needs the map view to have a size, so the camera move waits for
     * the next global layout. The listener removes itself first, so it fires only once. 300 is the
     * padding in pixels around the bounds.
     */
    private void fitBounds(LatLngBounds bounds) {
        final ConstraintLayout mapLayout = findViewById(R.id.mapLayout);
        mapLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Remove layout listener
                        mapLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        googleMap.animateCamera(
                                CameraUpdateFactory.newLatLngBounds(bounds, 300));
                    }
                });
    }

    /**
     * All setup, including opening the DAOs and starting the map, happens only when the intent has
     * extras. Without them, the screen stays empty and onDestroy skips closing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        activity = this;
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // This local shadows the tripId field. The field is set later, when addPositions runs.
            String tripId = extras.getString("tripId");
            filterOn = extras.getBoolean("filterOn");

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            tripDao = new TripPositionDao(this);
            tripRepository = new TripDao(this);

            unitsHelper = CarAutoUtils.getSpeedUnitSettings(this);

            Guideline guidelineH = findViewById(R.id.guidelineH);
            distanceView = findViewById(R.id.distance);
            durationView = findViewById(R.id.duration);
            tripDao.open();
            tripRepository.open();

            currentTrip = tripRepository.getTrip(tripId);

            // Sets the map/details split by orientation and pro status: portrait 0.75 with pro,
            // 0.7 without; landscape 0.4 with pro, 0.3 without. Any other orientation keeps the
            // layout's value.
            int orientation = getResources().getConfiguration().orientation;
            switch (orientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    guidelineH.setGuidelinePercent(
                            ProUnlock.isProUnlocked(this) ? 0.75f : 0.7f);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    guidelineH.setGuidelinePercent(
                            ProUnlock.isProUnlocked(this) ? 0.4f : 0.3f);
                    break;
            }

            // Marks the main screen as not in front and shows the ad banner only when pro is not
            // unlocked.
            AppState.setMainScreenActive(false);
            CarAutoUtils.showAdBanner(this, !ProUnlock.isProUnlocked(this));

            initMap();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!filterOn) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_map, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Null checks are needed because both DAOs exist only when onCreate found extras.
        if (tripDao != null) tripDao.close();
        if (tripRepository != null) tripRepository.close();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_refresh:
                // Refresh clears and redraws the trip in tripId and reloads similar trips. The
                // pager built by setupTabs is not rebuilt here.
                googleMap.clear();
                addPositions(tripId);
                loadTrips();
                break;
            case R.id.action_delete:
                showDeleteDialog();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        return true;

    }

    @Override
    protected void onPause() {
        if (receiverRegistered && mapReceiver != null) {
            unregisterReceiver(mapReceiver);
            receiverRegistered = false;
            LOG.debug("mapReceiver unregistered");
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Consumes the app-wide ad refresh flag once, re-showing the banner and clearing the flag.
        if (AppState.isAdRefreshNeeded()) {
            CarAutoUtils.showAdBanner(this,
                    true);
            AppState.setAdRefreshNeeded(false);
        }

        // Registered in onResume and unregistered in onPause, so reload broadcasts are handled
        // only while this screen is in front.
        if (!receiverRegistered) {
            registerReceiver(mapReceiver, createReloadFilter());
            receiverRegistered = true;
            LOG.debug("mapReceiver registered");
        }
        super.onResume();
    }

    /**
     * On the reload action, takes the trip id from the extra, clears the map and redraws that
     * trip. Similar trips are not reloaded here, and a missing extra leaves tripId null, so
     * addPositions fails into its own catch.
     */
    BroadcastReceiver mapReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("com.example.carautobt.app.reload.data".equals(intent.getAction())) {
                    tripId = intent.getStringExtra("com.example.carautobt.extra.tripId");
                    googleMap.clear();

                    addPositions(tripId);
                }
            } catch (Exception ex) {
                LOG.debug("Exception: ", ex);
            }
        }
    };
}
