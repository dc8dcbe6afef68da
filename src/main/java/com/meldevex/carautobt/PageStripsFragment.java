/*
 * Hosts a ViewPager of dashboard pages: index 0 shows trip statistics, index 1 shows a speedometer
 * with a map and status icons, and every higher index shows a grid of shortcuts. Each page is a
 * DashboardFragment created with its index as an argument. That index picks the layout to inflate,
 * the views to look up, the broadcast receiver to register and the theming to apply. Location and
 * trip figures are pulled from GPSTracker into static fields shared by all pages, then converted
 * with the unit settings that applyTheme loads. On page 1 the map becomes usable only after the
 * asynchronous map callback has run and fine location is granted, and the chosen display mode
 * (map, music, clock or address) is saved to preferences.
 */
package com.meldevex.carautobt;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.meldevex.carautobt.adapter.ShortcutAdapter;
import com.meldevex.carautobt.custom.CustomDigitalClock;
import com.meldevex.carautobt.custom.GaugeView;
import com.meldevex.carautobt.unlock.ProUnlock;
import com.meldevex.carautobt.unlock.ThemeConfig;
import com.meldevex.carautobt.geo.Coordinates;
import com.meldevex.carautobt.unlock.model.GpsFix;
import com.meldevex.carautobt.unlock.model.TripData;
import com.meldevex.carautobt.unlock.model.UnitSettings;
import com.meldevex.carautobt.services.BluetoothService;
import com.meldevex.carautobt.services.GPSTracker;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.consent.CarAutoUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

public class PageStripsFragment extends Fragment {

    /**
     * Default shared preferences, static so the nested page fragments can read them. It is
     * assigned in onCreateView, which must run before the adapter or any page reads it.
     */
    private static SharedPreferences prefs;

    /**
     * The adapter decides how many pages exist and builds each one; the pager shows them.
     */
    StripsAdapter pagerAdapter;
    ViewPager pager;

    /**
     * Static so that whichever page instance calls updateMapLocation next removes the previous
     * marker before adding its own.
     */
    public static Marker mapMarker;
    /**
     * Latest trip snapshot from GPSTracker, replaced by the receivers, refreshDisplay and
     * setupViews, and read by the chronometer tick listeners.
     */
    public static TripData trip;
    /**
     * Latest fix from GPSTracker, replaced on each location broadcast and in updateGpsInfo and
     * refreshDisplay. It stays null until a fix exists, which several methods check for.
     */
    public static GpsFix location;

    /**
     * Inflates the pager layout and stores the preferences before the adapter is attached, because
     * the adapter's getCount reads them. The pager then opens on index 1, the speedometer page,
     * rather than the trip page at 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_pagestrips,
				container, false);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        pagerAdapter = new StripsAdapter(getFragmentManager());
        pager = rootView.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        pager.setCurrentItem(1);

        return rootView;
    }

    /**
     * Because this is a FragmentStatePagerAdapter, pages scrolled away can be destroyed with their
     * state saved. getItem then builds a fresh DashboardFragment from the position when one is
     * needed again.
     */
    public class StripsAdapter extends FragmentStatePagerAdapter {

        public StripsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return DashboardFragment.newInstance(i);
        }

        /**
         * Returns two fixed pages plus the shortcut pages. Without the pro unlock there is always
         * one shortcut page, so 3 in total. With it, a stored "shortcut_pages" of "2" gives 4. The
         * stored string must parse as an integer or parseInt throws.
         */
        @Override
        public int getCount() {
            Integer shortcutPages = ProUnlock.isProUnlocked((Context) getActivity()) ? Integer.parseInt(prefs.getString("shortcut_pages", "1")) : 1;
            return 2 + shortcutPages;
        }

        /**
         * Positions 0, 1 and 2 have their own titles, and every position from 3 up shares
         * title_section3. Titles are upper-cased in the default locale.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return PageStripsFragment.this.getString(R.string.title_section0).toUpperCase(l);
                case 1:
                    return PageStripsFragment.this.getString(R.string.title_section1).toUpperCase(l);
                case 2:
                    return PageStripsFragment.this.getString(R.string.title_section2).toUpperCase(l);
                default:
                    return PageStripsFragment.this.getString(R.string.title_section3).toUpperCase(l);
            }
        }
    }

    /**
     * One pager page whose behaviour is set by the "num" argument held in pageIndex: 0 is the trip
     * page, 1 the GPS dashboard, and any other value a shortcut grid. Most view fields are looked
     * up for only one page, so every method that touches them switches on pageIndex first.
     */
    public static class DashboardFragment extends Fragment {

        private static final Logger log = Logger.getLogger(DashboardFragment.class);

        /**
         * Kept across onCreateView calls. If an earlier view is still attached, it is detached
         * from its parent before a new one is inflated.
         */
        private View view;
        private GridView gridView;

        private int pageIndex;
        /**
         * Flipped by toggleFullScreen on each map tap; false means the widgets around the map are
         * shown.
         */
        private boolean fullScreen = false;
        /**
         * Stops the page's receiver from being registered again when onCreateView reruns. It also
         * tells onDestroyView whether there is a receiver to unregister.
         */
        boolean receiverRegistered = false;

        private TextView overallDistanceLabel;
        private TextView overallDistanceText;
        private TextView overallDistanceUnit;

        private TextView currentDistanceLabel;
        private TextView currentDistanceText;
        private TextView currentDistanceUnit;

        private TextView currentSpeedLabel;
        private TextView currentSpeedText;
        private TextView currentSpeedUnit;

        private TextView averageSpeedLabel;
        private TextView averageSpeedText;
        private TextView averageSpeedUnit;

        private TextView tripTimeLabel;
        private Chronometer tripTimeChronometer;

        private TextView stopTimeLabel;
        private Chronometer stopTimeChronometer;

        private GaugeView speedometer;
        private CustomDigitalClock digitalClock;
        private TextView gpsPosText;
        private TextView satsText;
        private TextView precisionText;
        private TextView currentTrackText;
        private TextView albumText;

        private SupportMapFragment mapFragment;
        private GoogleMap map;

        private ImageView satsIcon;
        private ImageView precisionIcon;
        private ImageView menuButton;
        private ImageView playButton;
        private ImageView nextButton;
        private ImageView prevButton;
        private ImageView batteryIcon;
        private ImageView lightsIcon;
        private ImageView btIcon;
        private ImageView fluxIcon;
        private ImageView modeButton;

        private RelativeLayout mainGpsLayout;
        private LinearLayout mainButtonsLayout;

        /**
         * Result of isOutsideTimeWindow for the latest position. refreshDisplay compares it with
         * AppState to decide whether the theme must be applied again.
         */
        private static boolean lightsOn;
        /**
         * lastLat and lastLng record the last camera target. lastBearing keeps the most recent
         * non-zero heading, so a fix reporting bearing 0 leaves the camera pointing the same way.
         */
        private double lastLat = 0.0;
        private double lastLng = 0.0;
        private float lastBearing = 0.0f;

        /**
         * Loaded in applyTheme and read by refreshDisplay. onResume applies the theme before any
         * refresh it starts, so the units are in place first.
         */
        UnitSettings units;

        /**
         * Puts the page index in the arguments bundle under "num", where onCreateView,
         * onActivityCreated and onResume read it. Arguments are kept when the pager recreates the
         * fragment.
         */
        static DashboardFragment newInstance(int num) {
            DashboardFragment f = new DashboardFragment();
            Bundle args = new Bundle();
            args.putInt("num", num);
            f.setArguments(args);

            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            pageIndex = getArguments().getInt("num");

            // A view kept from an earlier call may still sit in a parent. Removing it first avoids
            // leaving two views for this page attached when the field is replaced.
            if (view != null) {
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null)
                    parent.removeView(view);
            }

            // Failures on pages 0 and 1 are only logged. Whatever view was inflated by then is
            // still returned, and so is null if inflation itself failed on a first call.
            switch (pageIndex) {
                case 0:
                    try {
                        view = inflater.inflate(R.layout.fragment_trip, container, false);
                        setupViews();
                        // The trip page listens only for location broadcasts, through
                        // tripReceiver.
                        if (!receiverRegistered) {
                            getActivity().registerReceiver(tripReceiver, MainActivity.getLocationFilter());
                            receiverRegistered = true;
                            log.debug("tripReceiver registered");
                        }
                    } catch (Exception e) {
                        log.debug("Exception: ", e);
                    }
                    break;

                case 1:
                    try {
                        view = inflater.inflate(R.layout.fragment_gps, container, false);
                        // setupViews must come first, because initMap needs mapFragment and
                        // setupModeButton needs gpsPosText.
                        setupViews();
                        initMap();
                        setupModeButton();
                        if (!receiverRegistered) {
                            // One receiver object is registered for both the dashboard filter and
                            // the location filter, and onReceive branches on the action.
                            getActivity().registerReceiver(dashReceiver, MainActivity.getDashboardFilter());
                            getActivity().registerReceiver(dashReceiver, MainActivity.getLocationFilter());
                            receiverRegistered = true;
                            log.debug("dashReceiver registered");
                        }
                    } catch (Exception e) {
                        log.debug("Exception: ", e);
                    }
                    break;

                default:
                    // Shortcut pages are built outside any try block. The adapter is given the
                    // page index, and onResume replaces it with a new one on each resume.
                    view = inflater.inflate(R.layout.fragment_buttons, container, false);
                    gridView = (GridView) view.findViewById(R.id.gridview);
                    gridView.setAdapter(new ShortcutAdapter(view.getContext(), pageIndex));
                    setupViews();
            }

            return view;
        }

        /**
         * Handles the answer to the request made in enableMyLocation with code 3. On a grant it
         * calls enableMyLocation again, which now passes its permission check. An empty
         * grantResults array counts as a denial and shows the toast.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String[] permissions, int[] grantResults) {
            // Make sure it's our original LOCATION request.
            if (requestCode == 3) {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    enableMyLocation();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.noLocationPermission), Toast.LENGTH_SHORT).show();
                    log.debug(getString(R.string.noLocationPermission));
                }
            }
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        /**
         * Falls back to index 1 when there are no arguments. The ad banner is shown only when the
         * pro unlock is absent.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            pageIndex = (getArguments() != null) ? getArguments().getInt("num") : 1;
            CarAutoUtils.showAdBanner(getActivity(), !ProUnlock.isProUnlocked((Context) getActivity()));
        }

        /**
         * Unregisters the page's receiver and clears the flag, so the next onCreateView registers
         * it again. Shortcut pages registered nothing and skip this. Any exception is only logged,
         * and super.onDestroyView still runs.
         */
        @Override
        public void onDestroyView() {
            try {
                switch (pageIndex) {
                    case 0:
                        if (receiverRegistered && tripReceiver != null) {
                            getActivity().unregisterReceiver(tripReceiver);
                            receiverRegistered = false;
                            log.debug("tripReceiver unregistered");
                        }
                        break;

                    case 1:
                        if (receiverRegistered && dashReceiver != null) {
                            getActivity().unregisterReceiver(dashReceiver);
                            receiverRegistered = false;
                            log.debug("dashReceiver unregistered");
                        }
                        break;

                    default:
                }
            } catch (Exception e) {
                log.debug("Exception: ", e);
            }

            super.onDestroyView();
        }

        @Override
        public void onResume() {
            super.onResume();
            // A pending ad refresh shows the banner and clears the flag, so the refresh happens
            // once rather than on every resume.
            if (AppState.isAdRefreshNeeded()) {
                CarAutoUtils.showAdBanner(getActivity(), true);
                AppState.setAdRefreshNeeded(false);
            }
            pageIndex = getArguments().getInt("num");

            switch (pageIndex) {
                case 0:
                    applyTheme(getContext());
                    break;

                // When a fix exists, updateGpsInfo(true) also calls refreshDisplay itself, so page
                // 1 refreshes twice on resume.
                case 1:
                    applyTheme(getContext());
                    updateGpsInfo(true);
                    break;

                // Shortcut pages rebuild the grid and return early, so refreshDisplay is never
                // reached for them from here.
                default:
                    gridView.setAdapter(new ShortcutAdapter(view.getContext(), pageIndex));
                    applyTheme(getContext());
                    return;
            }

            refreshDisplay();
        }

        /**
         * On each location broadcast, takes fresh snapshots from GPSTracker and redraws the trip
         * figures. Any other action is ignored. Exceptions, for example from a missing action, are
         * only logged.
         */
        BroadcastReceiver tripReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if ((action.compareTo("com.meldevex.carautobt.location.changed")) == 0) {
                        location = GPSTracker.getLocationData();
                        trip = GPSTracker.getTripStats();
                        refreshDisplay();
                    }
                } catch (Exception e) {
                    log.debug("Exception: ", e);
                }
            }
        };

        /**
         * Handles every action of both filters in one chain. Each recognised action updates its
         * own widget and returns. An intent matching none of them falls through to the end, where
         * it is read as music track metadata.
         */
        BroadcastReceiver dashReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();

                    // Location update
                    if ("com.meldevex.carautobt.location.changed".equals(action)) {
                        location = GPSTracker.getLocationData();
                        trip = GPSTracker.getTripStats();
                        // A sender can leave the map alone by setting "updateGeo" to false.
                        // Without the extra, the map is moved.
                        boolean showMap = intent.getBooleanExtra("updateGeo", true);
                        updateGpsInfo(showMap);
                        return;
                    }

                    // Satellite update
                    if ("com.meldevex.carautobt.gps.changed".equals(action)) {
                        int satellites = intent.getIntExtra("satellites", 0);
                        int satellitesInFix = intent.getIntExtra("satellitesInFix", 0);
                        // Shown as satellites in the fix over satellites visible. For example, 7
                        // used out of 11 gives "7/11".
                        satsText.setText(String.format(Locale.US, "%d/%d", satellitesInFix, satellites));
                        return;
                    }

                    // Bluetooth status update
                    if ("com.meldevex.carautobt.bt.connected".equals(action)) {
                        btIcon.setImageResource(R.drawable.icon_bluetooth_connected);
                        return;
                    }
                    if ("com.meldevex.carautobt.bt.disconnected".equals(action)) {
                        btIcon.setImageResource(R.drawable.icon_bluetooth_disconnected);
                        return;
                    }
                    if ("com.meldevex.carautobt.bt.connecting".equals(action)) {
                        btIcon.setImageResource(R.drawable.icon_bluetooth_connecting);
                        return;
                    }

                    // Battery status update
                    if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                        batteryIcon.setImageResource(R.drawable.icon_blue_car_battery);
                        return;
                    }
                    if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                        batteryIcon.setImageResource(R.drawable.icon_black_car_battery);
                        return;
                    }
                    if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                        Integer maxLevel = intent.getIntExtra("scale", 100);
                        Integer currentLevel = intent.getIntExtra("level", 50);
                        Integer plugged = Integer.valueOf(intent.getIntExtra("plugged", 0));

                        // Plugged-in power shows the blue icon. Otherwise a level below 15 shows
                        // red: level 10 of scale 100 unplugged is red, and 40 is black. Missing
                        // extras default to scale 100 and level 50.
                        if (plugged != 0) {
                            batteryIcon.setImageResource(R.drawable.icon_blue_car_battery);
                        } else {
                            if (currentLevel < 15)
                                batteryIcon.setImageResource(R.drawable.icon_red_car_battery);
                            else
                                batteryIcon.setImageResource(R.drawable.icon_black_car_battery);
                        }
                        if (currentLevel == maxLevel)
                            batteryIcon.setImageResource(R.drawable.icon_green_car_battery);
                        return;
                    }

                    // Music track update
                    String artist = intent.getStringExtra("artist");
                    if (artist == null)
                        artist = intent.getStringExtra("ARTIST_NAME");
                    String album = intent.getStringExtra("album");
                    if (album == null)
                        album = intent.getStringExtra("ALBUM_NAME");
                    String track = intent.getStringExtra("track");
                    if (track == null)
                        track = intent.getStringExtra("TRACK_NAME");
                    log.debug("fragReceiver:" + artist + "/" + album + "/" + track);

                    if (albumText != null && artist != null)
                        albumText.setText(artist);

                    if (currentTrackText != null && track != null)
                        currentTrackText.setText(track);

                } catch (Exception e) {
                    log.debug("Exception: ", e);
                }
            }
        };

        /**
         * With a live fix, takes the position, satellites in fix, address and bearing from it and
         * refreshes the figures. Without one, it falls back to the last position saved in
         * preferences (0.0, 0.0 if none) and geocodes an address for it. satsInFix then stays 0,
         * so any marker drawn is the red one. The map moves only when showMap is true; the address
         * text is set either way.
         */
        private void updateGpsInfo(boolean showMap) {
            try {
                location = GPSTracker.getLocationData();
                double latitude = 0.0d;
                double longitude = 0.0d;
                int satsInFix = 0;
                String geoAddr = null;
                float bearing = 0.0f;

                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    satsInFix = location.getSatellitesInFix();
                    geoAddr = location.getAddress();
                    bearing = location.getBearing();
                    refreshDisplay();
                } else {
                    latitude = Double.parseDouble(prefs.getString("gps_latitude", "0.0"));
                    longitude = Double.parseDouble(prefs.getString("gps_longitude", "0.0"));
                    geoAddr = GPSTracker.geocodeAddress(latitude, longitude, getContext());
                }

                if (showMap)
                    updateMapLocation(latitude, longitude, satsInFix, bearing);

                if (gpsPosText != null)
                    gpsPosText.setText(geoAddr);

            } catch (Exception e) {
                log.debug("Exception: ", e);
            }
        }

        /**
         * Converts the latest snapshots to the user's units, writes them to this page's widgets,
         * then applies the theme again if the lights state has flipped. It needs units from
         * applyTheme and a non-null location and trip; otherwise the exception is only logged and
         * nothing is shown.
         */
        private void refreshDisplay() {
            try {
                location = GPSTracker.getLocationData();
                trip = GPSTracker.getTripStats();
                float speed;
                float averageSpeed;
                float currentDistance;
                float overallDistance;

                if (units.isMetric()) {
                    speed = CarAutoUtils.msToKmh(location.getSpeed());
                    averageSpeed = CarAutoUtils.msToKmh(trip.getAverageSpeed());
                    // Metric distance is divided by 1000 and rounded half-up to one decimal, so a
                    // value of 12345 becomes 12.3.
                    currentDistance = CarAutoUtils.roundFloat(trip.getCurrentDistance() / 1000.0f, 1, BigDecimal.ROUND_HALF_UP);
                    overallDistance = CarAutoUtils.roundFloat(trip.getOverallDistance() / 1000.0f, 1, BigDecimal.ROUND_HALF_UP);
                } else {
                    speed = CarAutoUtils.msToMph(location.getSpeed());
                    averageSpeed = CarAutoUtils.msToMph(trip.getAverageSpeed());
                    currentDistance = CarAutoUtils.roundDouble(CarAutoUtils.metersToMiles(trip.getCurrentDistance()), 1, BigDecimal.ROUND_HALF_UP);
                    overallDistance = CarAutoUtils.roundDouble(CarAutoUtils.metersToMiles(trip.getOverallDistance()), 1, BigDecimal.ROUND_HALF_UP);

                    // The flux bands use the converted speed: below 20 is black, 20 up to 55
                    // green, 55 up to 88 yellow, and 88 or more red. This runs only while
                    // applyTheme has made fluxIcon visible.
                    if (pageIndex == 1 && fluxIcon.getVisibility() == View.VISIBLE) {
                        // Smart Flux meter (only active for theme "Back to the Future")
                        if (speed < 20)
                            fluxIcon.setImageResource(R.drawable.icon_black_flux);
                        else if (speed >= 20 && speed < 55)
                            fluxIcon.setImageResource(R.drawable.icon_green_flux);
                        else if (speed >= 55 && speed < 88)
                            fluxIcon.setImageResource(R.drawable.icon_yellow_flux);
                        else if (speed >= 88)
                            fluxIcon.setImageResource(R.drawable.icon_red_flux);
                    }
                }

                if (pageIndex == 0) {
                    overallDistanceText.setText(String.valueOf(overallDistance));
                    currentDistanceText.setText(String.valueOf(currentDistance));
                    currentSpeedText.setText(String.valueOf(speed));
                    averageSpeedText.setText(String.valueOf(averageSpeed));

                    // The stop timer runs while speed is exactly zero and stops on any movement.
                    // Its ticks compute the shown time from the trip's stop start time, so
                    // stopping it only freezes the text.
                    if (speed == 0.0f)
                        stopTimeChronometer.start();
                    else
                        stopTimeChronometer.stop();
                } else if (pageIndex == 1) {
                    // Accuracy is truncated to whole units, so 4.8 m shows as "4 m". In imperial
                    // mode it is converted to feet first.
                    if (units.isMetric())
                        precisionText.setText(String.format(Locale.US, "%d m", (int) location.getAccuracy()));
                    else
                        precisionText.setText(String.format(Locale.US, "%d ft", (int) CarAutoUtils.metersToFeet(location.getAccuracy())));
                    speedometer.setTargetValue(speed);
                    speedometer.setDistanceValue(currentDistance);
                }

                // This runs for every page that calls refreshDisplay. The theme is applied again
                // only when the result differs from the state stored in AppState, so a change
                // causes one re-theme rather than one per fix.
                lightsOn = CarAutoUtils.isOutsideTimeWindow(new Coordinates(location.getLatitude(), location.getLongitude()));
                if (lightsOn != AppState.isLightsOn()) {
                    AppState.setLightsOn(lightsOn);
                    applyTheme(getActivity().getBaseContext());
                }
            } catch (Exception e) {
                log.debug("Exception: ", e);
            }
        }

        /**
         * Reads every theme value from a new ThemeConfig and reloads the unit settings on each
         * call, so changed preferences show up on the next resume. Only the current page's views
         * are touched, because the other pages' fields were never looked up.
         */
        private void applyTheme(Context ctx) {
            ThemeConfig themeConfig = new ThemeConfig(ctx);
            Typeface digitFont = themeConfig.getDigitTypeface();
            Typeface labelFont = themeConfig.getLabelTypeface();
            Integer fontColor = themeConfig.getPrimaryColor();
            Integer needleColor = themeConfig.getBackgroundColor();
            Integer dashboardColor = themeConfig.getHighlightColor();
            int[] rangeColor = new int[]{themeConfig.getBackgroundColor()};
            String themeName = themeConfig.getThemeName();
            String secondaryTheme = themeConfig.getSecondaryName();
            Integer alertColor = themeConfig.getAlertColor();
            boolean isDarkMode = themeConfig.isDarkMode();
            Integer backgroundColor = themeConfig.getBackgroundRes();
            ThemeConfig.Theme theme = themeConfig.getTheme();

            // Set before the page switch, so refreshDisplay and the unit labels below read the
            // same settings.
            units = CarAutoUtils.getSpeedUnitSettings(ctx);

            switch (pageIndex) {
                case 0:
                    overallDistanceLabel.setTypeface(digitFont);
                    overallDistanceLabel.setTextColor(fontColor);
                    overallDistanceText.setTypeface(digitFont);
                    overallDistanceText.setTextColor(fontColor);
                    overallDistanceUnit.setTypeface(digitFont);
                    overallDistanceUnit.setTextColor(fontColor);
                    overallDistanceUnit.setText(units.getDistanceUnit());

                    currentDistanceLabel.setTypeface(digitFont);
                    currentDistanceLabel.setTextColor(fontColor);
                    currentDistanceText.setTypeface(digitFont);
                    currentDistanceText.setTextColor(fontColor);
                    currentDistanceUnit.setTypeface(digitFont);
                    currentDistanceUnit.setTextColor(fontColor);
                    currentDistanceUnit.setText(units.getDistanceUnit());

                    averageSpeedLabel.setTypeface(digitFont);
                    averageSpeedLabel.setTextColor(fontColor);
                    averageSpeedText.setTypeface(digitFont);
                    averageSpeedText.setTextColor(fontColor);
                    averageSpeedUnit.setTypeface(digitFont);
                    averageSpeedUnit.setTextColor(fontColor);
                    averageSpeedUnit.setText(units.getSpeedUnit());

                    currentSpeedLabel.setTypeface(digitFont);
                    currentSpeedLabel.setTextColor(fontColor);
                    currentSpeedText.setTypeface(digitFont);
                    currentSpeedText.setTextColor(fontColor);
                    currentSpeedUnit.setTypeface(digitFont);
                    currentSpeedUnit.setTextColor(fontColor);
                    currentSpeedUnit.setText(units.getSpeedUnit());

                    tripTimeLabel.setTypeface(digitFont);
                    tripTimeLabel.setTextColor(fontColor);
                    tripTimeChronometer.setTypeface(digitFont);
                    tripTimeChronometer.setTextColor(fontColor);

                    stopTimeChronometer.setTypeface(digitFont);
                    stopTimeLabel.setTextColor(fontColor);
                    stopTimeLabel.setTypeface(digitFont);
                    stopTimeChronometer.setTextColor(fontColor);
                    break;

                case 1:
                    // Refreshes the lights state from the fix when there is one, so the lights
                    // icon below matches it. With no fix, the previous static value is kept.
                    if (location != null)
                        lightsOn = CarAutoUtils.isOutsideTimeWindow(new Coordinates(location.getLatitude(), location.getLongitude()));

                    // Drawables are found by names built from the theme names; a theme named "x"
                    // looks up icon_x_satellite. getIdentifier returns 0 when no such drawable
                    // exists.
                    int res = ctx.getResources().getIdentifier("icon_" + themeName + "_satellite", "drawable", ctx.getPackageName());
                    satsIcon.setImageResource(res);

                    res = ctx.getResources().getIdentifier("icon_" + themeName + "_precision", "drawable", ctx.getPackageName());
                    precisionIcon.setImageResource(res);

                    res = ctx.getResources().getIdentifier("button_" + secondaryTheme + "_menu", "drawable", ctx.getPackageName());
                    menuButton.setImageResource(res);

                    res = ctx.getResources().getIdentifier("button_" + secondaryTheme + "_play", "drawable", ctx.getPackageName());
                    playButton.setImageResource(res);

                    res = ctx.getResources().getIdentifier("button_" + secondaryTheme + "_next", "drawable", ctx.getPackageName());
                    nextButton.setImageResource(res);

                    res = ctx.getResources().getIdentifier("button_" + secondaryTheme + "_previous", "drawable", ctx.getPackageName());
                    prevButton.setImageResource(res);

                    mainGpsLayout.setBackgroundResource(backgroundColor);

                    // The dial's end value comes from preferences, with a default of 240. The
                    // stored string must parse as an integer.
                    int maxSpeed = Integer.parseInt(prefs.getString("max_speed", "240"));
                    float speed = 0.0f;
                    if (location != null)
                        speed = location.getSpeed();

                    speedometer.setUnitValue(units.getSpeedUnit());
                    speedometer.setEndValue(maxSpeed);
                    speedometer.setUnitColor(needleColor);
                    speedometer.setValueColor(needleColor);
                    speedometer.setTextBorderColor(dashboardColor);
                    speedometer.setValueFont(digitFont);
                    speedometer.setRangeColor(rangeColor);
                    speedometer.setIsDarkFace(isDarkMode);
                    speedometer.setTargetValue(speed);
                    speedometer.setNeedleColor(alertColor);
                    speedometer.redraw();

                    if (lightsOn)
                        lightsIcon.setImageResource(R.drawable.icon_green_lights);
                    else
                        lightsIcon.setImageResource(R.drawable.icon_black_lights);

                    digitalClock.setTypeface(digitFont);
                    digitalClock.setTextColor(fontColor);

                    // For the theme tested here, the clock effect is turned on and the flux icon
                    // is shown, using the same speed bands as refreshDisplay. For any other theme
                    // the icon is hidden, which also stops refreshDisplay from updating it.
                    if (theme == ThemeConfig.Theme.BACK_TO_THE_FUTURE) {
                        digitalClock.enableThemeEffect();
                        fluxIcon.setVisibility(View.VISIBLE);
                        if (speed < 20)
                            fluxIcon.setImageResource(R.drawable.icon_black_flux);
                        else if (speed >= 20 && speed < 55)
                            fluxIcon.setImageResource(R.drawable.icon_green_flux);
                        else if (speed >= 55 && speed < 88)
                            fluxIcon.setImageResource(R.drawable.icon_yellow_flux);
                        else if (speed >= 88)
                            fluxIcon.setImageResource(R.drawable.icon_red_flux);
                    } else {
                        digitalClock.disableThemeEffect();
                        fluxIcon.setVisibility(View.GONE);
                    }
                    gpsPosText.setTypeface(digitFont);
                    gpsPosText.setTextColor(fontColor);
                    currentTrackText.setTypeface(labelFont);
                    currentTrackText.setTextColor(fontColor);
                    albumText.setTypeface(digitFont);
                    albumText.setTextColor(fontColor);
                    satsText.setTypeface(labelFont);
                    satsText.setTextColor(fontColor);
                    precisionText.setTypeface(digitFont);
                    precisionText.setTextColor(fontColor);
                    // Syncs the icon with AppState, so it is right even if no Bluetooth broadcast
                    // arrives while the page is shown.
                    updateBluetoothIcon();
                    break;

                default:
                    mainButtonsLayout.setBackgroundResource(backgroundColor);
            }
        }

        /**
         * Looks up the current page's views in view. It must run after inflation and before
         * applyTheme or refreshDisplay, which use these fields without null checks.
         */
        private void setupViews() {
            switch (pageIndex) {
                case 0:
                    overallDistanceLabel = view.findViewById(R.id.overallDistanceLabel);
                    overallDistanceText = view.findViewById(R.id.overallDistanceText);
                    overallDistanceUnit = view.findViewById(R.id.overallDistanceUnit);
                    currentDistanceLabel = view.findViewById(R.id.currentDistanceLabel);
                    currentDistanceText = view.findViewById(R.id.currentDistanceText);
                    currentDistanceUnit = view.findViewById(R.id.currentDistanceUnit);
                    averageSpeedLabel = view.findViewById(R.id.averageSpeedLabel);
                    averageSpeedText = view.findViewById(R.id.averageSpeedText);
                    averageSpeedUnit = view.findViewById(R.id.averageSpeedUnit);
                    currentSpeedLabel = view.findViewById(R.id.currentSpeedLabel);
                    currentSpeedText = view.findViewById(R.id.currentSpeedText);
                    currentSpeedUnit = view.findViewById(R.id.currentSpeedUnit);
                    tripTimeLabel = view.findViewById(R.id.tripTimeLabel);
                    tripTimeChronometer = view.findViewById(R.id.tripTimeChronometer);
                    stopTimeLabel = view.findViewById(R.id.stopTimeLabel);
                    stopTimeChronometer = view.findViewById(R.id.stopTimeChronometer);
                    // Takes the snapshot the tick listeners read until the next broadcast replaces
                    // it.
                    trip = GPSTracker.getTripStats();

                    // Pads each field to two digits, so 3725000 ms gives 01:02:05.
                    final NumberFormat formatter = new DecimalFormat("00");
                    // The shown time is recomputed on each tick as elapsedRealtime minus the trip
                    // start, so the chronometer's own base is ignored. If a trip is active but
                    // there is no snapshot yet, the tick is skipped and the last text stays. With
                    // no active trip it shows 00:00:00. Hours wrap at 24.
                    tripTimeChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer c) {
                            long millis;
                            if (trip != null && GPSTracker.isTripActive())
                                millis = SystemClock.elapsedRealtime() - trip.getTripStartTime();
                            else {
                                if (GPSTracker.isTripActive())
                                    return;
                                millis = 0;
                            }
                            int seconds = (int) ((millis / 1000) % 60);
                            int minutes = (int) ((millis / (1000*60)) % 60);
                            int hours   = (int) ((millis / (1000*60*60)) % 24);

                            c.setText(formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds));
                        }
                    });

                    // Same scheme as the trip timer, but measured from the trip's stop start time.
                    stopTimeChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                        @Override
                        public void onChronometerTick(Chronometer c) {
                            long millis;
                            if (trip != null && GPSTracker.isTripActive())
                                millis = SystemClock.elapsedRealtime() - trip.getStopStartTime();
                            else {
                                if (GPSTracker.isTripActive())
                                    return;
                                millis = 0;
                            }
                            int seconds = (int) ((millis / 1000) % 60);
                            int minutes = (int) ((millis / (1000*60)) % 60);
                            int hours   = (int) ((millis / (1000*60*60)) % 24);

                            c.setText(formatter.format(hours) + ":" + formatter.format(minutes) + ":" + formatter.format(seconds));
                        }
                    });

                    // Both timers start ticking here. refreshDisplay later starts or stops the
                    // stop timer depending on speed.
                    tripTimeChronometer.start();
                    stopTimeChronometer.start();
                    break;

                case 1:
                    speedometer = view.findViewById(R.id.speedometer);
                    digitalClock = view.findViewById(R.id.digitalClock);
                    gpsPosText = view.findViewById(R.id.gpsPos);
                    currentTrackText = view.findViewById(R.id.currentTrack);
                    albumText = view.findViewById(R.id.albumInfo);
                    satsText = view.findViewById(R.id.satsText);
                    precisionText = view.findViewById(R.id.precisionText);

                    // The map fragment is nested in this page's layout, so it is found through the
                    // child fragment manager rather than the activity's.
                    mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
                    satsIcon = view.findViewById(R.id.satsIcon);
                    precisionIcon = view.findViewById(R.id.precisionIcon);
                    btIcon = view.findViewById(R.id.btIcon);
                    menuButton = view.findViewById(R.id.menuButton);
                    playButton = view.findViewById(R.id.playButton);
                    prevButton = view.findViewById(R.id.prevButton);
                    nextButton = view.findViewById(R.id.nextButton);
                    btIcon = view.findViewById(R.id.btIcon);
                    batteryIcon = view.findViewById(R.id.batteryIcon);
                    lightsIcon = view.findViewById(R.id.lightsIcon);
                    fluxIcon = view.findViewById(R.id.fluxIcon);
                    mainGpsLayout = view.findViewById(R.id.mainGpsLayout);
                    updateBluetoothIcon();

                    // A tap on the speedometer brings MainActivity forward. CLEAR_TOP with
                    // SINGLE_TOP reuses a running instance and clears the activities above it
                    // instead of stacking a new one.
                    speedometer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    });
                    break;

                default:
                    mainButtonsLayout = view.findViewById(R.id.mainButtonsLayout);
            }
        }

        /**
         * CONNECTED and CONNECTING get their own icons; every other state is shown as
         * disconnected.
         */
        private void updateBluetoothIcon() {
            if (AppState.getBluetoothState() == BluetoothService.ConnectionState.CONNECTED)
                btIcon.setImageResource(R.drawable.icon_bluetooth_connected);
            else {
                if (AppState.getBluetoothState() == BluetoothService.ConnectionState.CONNECTING)
                    btIcon.setImageResource(R.drawable.icon_bluetooth_connecting);
                else
                    btIcon.setImageResource(R.drawable.icon_bluetooth_disconnected);
            }
        }

        /**
         * Requests the map only while map is null. The callback stores the map and calls
         * enableMyLocation. Until that happens, updateMapLocation returns early because map is
         * null.
         */
        private void initMap() {
            try {
                if (map == null) {
                    log.debug("initialize Google Map");

                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            map = googleMap;
                            if (map == null) {
                                log.debug("Calling MapsInitializer...");
                                MapsInitializer.initialize(getActivity());
                            }
                            enableMyLocation();
                        }
                    });
                }
            } catch (Exception e) {
                log.debug("Exception: ", e);
            }
        }

        /**
         * On API level M or newer, fine location must be granted at runtime. If it is not, this
         * requests it with code 3 and returns, and onRequestPermissionsResult calls this method
         * again on a grant. Once allowed, it turns on traffic and the my-location layer, makes map
         * taps toggle full screen, and centres on the latest fix if there is one.
         */
        private void enableMyLocation() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Check if we have the required permission
                int locationPermission = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION);
                if (locationPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            3
                    );
                    return;
                }
            }

            map.setTrafficEnabled(true);
            map.setMyLocationEnabled(true);

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    toggleFullScreen();
                }
            });

            if (location != null)
                updateMapLocation(location.getLatitude(), location.getLongitude(), location.getSatellitesInFix(), location.getBearing());
        }

        /**
         * Wires the button only while modeButton is still null. Each tap advances one mode, and
         * the first call with 0 just shows the saved mode.
         */
        private void setupModeButton() {
            if (modeButton == null) {
                modeButton = view.findViewById(R.id.modeButton);
                modeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchRadioMode(1);
                    }
                });
                switchRadioMode(0);
            }
        }

        /**
         * mode is the step from the saved mode: 0 shows it again, and 1 moves to the next
         * RadioMode constant, wrapping past the last. With n constants and the last one saved, n-1
         * plus 1 equals n, which wraps to 0. The saved string must name a constant or valueOf
         * throws.
         */
        private void switchRadioMode(Integer mode) {
            MainActivity.RadioMode rm = MainActivity.RadioMode.valueOf(prefs.getString("radio_mode", "MAP"));
            LinearLayout musicInfoLayout = view.findViewById(R.id.musicInfo);
            LinearLayout clockLayout = view.findViewById(R.id.clockLayout);
            View mapLayout = view.findViewById(R.id.map);

            int rmIndex = rm.ordinal() + mode;
            if (rmIndex >= MainActivity.RadioMode.values().length) rmIndex = 0;
            MainActivity.RadioMode newRm = MainActivity.RadioMode.values()[rmIndex];

            switch (newRm) {
                case MAP:
                    mapLayout.setVisibility(View.VISIBLE);
                    gpsPosText.setVisibility(View.GONE);
                    clockLayout.setVisibility(View.GONE);
                    musicInfoLayout.setVisibility(View.GONE);
                    // Only a tap (mode 1) recentres the map when switching to MAP. On the first
                    // call, the map callback does the centring instead.
                    if (mode != 0 && location != null)
                        updateMapLocation(location.getLatitude(), location.getLongitude(),
                                location.getSatellitesInFix(), location.getBearing());
                    break;

                case MUSIC:
                    mapLayout.setVisibility(View.GONE);
                    gpsPosText.setVisibility(View.GONE);
                    clockLayout.setVisibility(View.GONE);
                    musicInfoLayout.setVisibility(View.VISIBLE);
                    break;

                case CLOCK:
                    mapLayout.setVisibility(View.GONE);
                    gpsPosText.setVisibility(View.GONE);
                    clockLayout.setVisibility(View.VISIBLE);
                    musicInfoLayout.setVisibility(View.GONE);
                    break;

                case LOCATION:
                    mapLayout.setVisibility(View.GONE);
                    gpsPosText.setVisibility(View.VISIBLE);
                    clockLayout.setVisibility(View.GONE);
                    musicInfoLayout.setVisibility(View.GONE);
                    break;
            }

            // The new mode is saved even when mode is 0, so the stored value always names the mode
            // on screen. apply writes it asynchronously.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("radio_mode", newRm.toString());
            editor.apply();

            log.debug("Radio mode: " + newRm.toString());
        }

        /**
         * Does nothing while the map is not ready or its layout is hidden, so modes other than MAP
         * never move the camera. The camera is set to zoom 16 and tilt 60 degrees. Its bearing
         * comes from the fix, or from the last non-zero one, so bearing 0 after 90 keeps 90.
         */
        private void updateMapLocation(double latitude, double longitude, int satsInFix, float bearing) {
            try {
                View mapLayout = view.findViewById(R.id.map);
                if (map == null || mapLayout.getVisibility() != View.VISIBLE)
                    return;

                LatLng pos = new LatLng(latitude, longitude);

                map.animateCamera(CameraUpdateFactory.zoomTo(16.0f), 2000, null);

                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(
                        pos, 16.0f, 60.0f, (bearing != 0.0f ? bearing : lastBearing)
                )));
                lastLat = latitude;
                lastLng = longitude;
                if (bearing != 0.0f)
                    lastBearing = bearing;

                // The previous marker is removed before a new one is added at the new position.
                // The new marker is red when fewer than 3 satellites are in the fix; 2 is red and
                // 3 uses the normal icon.
                if (mapMarker != null)
                    mapMarker.remove();

                mapMarker = map.addMarker(new MarkerOptions().position(pos));
                if (satsInFix < 3)
                    mapMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_red_marker));
                else
                    mapMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_marker));

            } catch (Exception e) {
                log.debug("Exception: ", e);
            }
        }

        /**
         * Each map tap flips between two states. One hides the widgets around the map and clears
         * the background; the other shows them again on a black background. The views are looked
         * up from the current view on every call.
         */
        private void toggleFullScreen() {
            LinearLayout iconsLayout = view.findViewById(R.id.iconsLayout);
            LinearLayout dashboardLayout = view.findViewById(R.id.dashboardLayout);
            RelativeLayout mainLayout = view.findViewById(R.id.screenLayout);
            LinearLayout playerButtons = view.findViewById(R.id.playerButtons);
            ImageView playerSkin = view.findViewById(R.id.playerSkin);
            ImageView menuButton = view.findViewById(R.id.menuButton);
            LinearLayout placeholder2 = view.findViewById(R.id.placeholder2);
            LinearLayout placeholder3 = view.findViewById(R.id.placeholder3);

            if (!fullScreen) {
                iconsLayout.setVisibility(View.GONE);
                dashboardLayout.setVisibility(View.GONE);
                menuButton.setVisibility(View.GONE);
                playerButtons.setVisibility(View.GONE);
                playerSkin.setVisibility(View.GONE);
                placeholder2.setVisibility(View.GONE);
                placeholder3.setVisibility(View.GONE);
                mainLayout.setBackgroundResource(0);
                fullScreen = true;
                return;
            }

            iconsLayout.setVisibility(View.VISIBLE);
            dashboardLayout.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
            playerButtons.setVisibility(View.VISIBLE);
            playerSkin.setVisibility(View.VISIBLE);
            placeholder2.setVisibility(View.VISIBLE);
            placeholder3.setVisibility(View.VISIBLE);
            mainLayout.setBackgroundResource(R.color.black);
            fullScreen = false;
        }

    }

}
