/*
 * Runs as a started service that follows the device's location, turns each fix into live figures
 * and trip records, and shares them with the rest of the app. onStartCommand reads the intent
 * action. Control actions stop the service, start a trip or end a trip; any other action names a
 * GpsMode, which sets the sampling values in startGps before it registers a listener. Each fix
 * goes through handleLocation, which adds up distance, logs positions through TripPositionDao,
 * copies the fields into the static GpsFix and TripData snapshots and then sends a broadcast.
 * startNewTrip and endTrip wrap each trip and keep its id in shared preferences, so a trip whose
 * endTrip never ran is picked up again. stopTracking ends the trip, removes the listeners, closes
 * both DAOs and stops the service.
 */
package com.meldevex.carautobt.services;

import android.app.AlertDialog;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import android.widget.Toast;

import com.google.android.gms.common.GoogleApiAvailability;
import com.meldevex.carautobt.MainActivity;
import com.meldevex.carautobt.MainStartActivity;
import com.meldevex.carautobt.R;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.consent.Defaults;
import com.meldevex.carautobt.store.Trip;
import com.meldevex.carautobt.store.TripDao;
import com.meldevex.carautobt.store.TripPositionDao;
import com.meldevex.carautobt.unlock.model.GpsFix;
import com.meldevex.carautobt.unlock.model.TripData;

import java.util.Calendar;

import org.apache.log4j.Logger;
import java.util.List;
import java.util.Locale;

/**
 * onStartCommand is overridden without calling super, so no intent reaches the IntentService
 * worker thread. Both listeners are registered from onStartCommand without a Looper, so their
 * callbacks run on the main thread.
 */
public class GPSTracker extends IntentService {
    private static final Logger log = Logger.getLogger(GPSTracker.class);
    /**
     * The four control actions are compared with the intent action. onStartCommand treats any
     * other action as a GpsMode name.
     */
    public static String stopServiceAction = "STOP_SERVICE";
    public static String endTripAction = "END_TRIP";
    public static String newTripAction = "NEW_TRIP";
    public static String reloadServiceAction = "RELOAD_SERVICE";
    /**
     * Holds a GpsMode name as a string and is compared with compareTo. It is static, so every
     * instance sees the same mode, and stopTracking sets it back to IDLE.
     */
    public static String gpsState = GpsMode.IDLE.toString();
    /**
     * The static snapshots are what other classes read through the static getters.
     * pushLocationData and pushTripStats change the same GpsFix and TripData objects in place, so
     * a caller that keeps a reference sees later updates.
     */
    private static Location lastLocation;
    private static boolean tripActive;
    private static GpsFix locationData = new GpsFix();
    private static TripData tripStats = new TripData();
    private final String dateFormat = "EEE dd MMM yyyy @ kk:mm:ss";
    protected LocationManager locationManager;
    /**
     * Compared with Location.getSpeed, which is in metres per second, but only while sniffing.
     */
    private float speedThreshold = 5.55f;
    /**
     * These two limits, together with minSpeed, decide whether a fix adds to the trip distance.
     * maxAccuracy is in metres.
     */
    private int minSatellitesInFix = 3;
    private int maxAccuracy = 50;
    /**
     * startGps fills in the sampling interval, the listener's minimum distance, the geocoding
     * distance step and minSpeed from gpsState.
     */
    private long updateInterval;
    private long minDistance;
    private long distanceInterval;
    private long lastGeocodeTime;
    private float minSpeed;
    /**
     * Holds the trip distance at the last address lookup. The next lookup is due once tripDistance
     * passes this value plus distanceInterval.
     */
    private float lastDistanceRecorded = 0.0f;
    private Context appContext;
    private TripPositionDao trackLog;
    private TripDao tripDb;
    /**
     * Set true once a provider listener is registered. onStartCommand checks it so startGps does
     * not register the listeners twice.
     */
    private boolean listening = false;
    /**
     * The last fix that passed the quality check. Distance is measured from it, and it is never
     * cleared between trips.
     */
    private Location lastPoint = null;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    private double latitude = 0;
    private double longitude = 0;
    private float accuracy = 0;
    private float speed = 0;
    private double altitude = 0;
    private float bearing = 0;
    private int satellites = 0;
    private int satellitesInFix = 0;
    private String address = "n/a";
    private String provider = "n/a";
    private String timeText;
    private SharedPreferences prefs;
    private float averageSpeed = 0;
    private float maxSpeed = 0;
    private float tripDistance = 0;
    private float overallDistance = 0;
    private boolean moving = false;
    /**
     * Both hold elapsedRealtime-based values that are shifted by each other. For example, with
     * both at 1000, a start at 6000 sets movingStart to 5000, and a later stop at 9000 sets
     * stoppedStart to 4000.
     */
    private long movingStart;
    private long stoppedStart;
    /**
     * Holds the wall-clock millis at which the trip was created. It serves as the DAO key, and
     * endTrip also uses it as the trip's start time.
     */
    private long tripId;
    private double startLatitude = 0;
    private double startLongitude = 0;
    /**
     * The elapsedRealtime mark used to divide distance for the average speed and to time the
     * 5-minute sniffing window.
     */
    private long startElapsed;
    /**
     * Counts sniffing fixes that were faster than speedThreshold. Slower fixes never reset it, and
     * only stopTracking sets it back to zero.
     */
    private int speedCheckCount = 0;
    private boolean sniffing = false;
    /**
     * Makes sure the GPS settings dialog appears at most once per tracking session. stopTracking
     * clears it.
     */
    private boolean settingsDialogShown = false;

    public GPSTracker() {
        super("GPSTracker");
    }

    /**
     * The same id is passed to startForeground and to NotificationManager.cancel, so the ongoing
     * notification can be removed.
     */
    int notificationId = 3752;

    /**
     * Uses the service itself as the Geocoder context.
     */
    private String addressAt(double latitude, double longitude) {
        return geocodeAddress(latitude, longitude, appContext);
    }

    /**
     * Tries a lookup only when mobile data or Wi-Fi is on and Play services reports 0, which is
     * ConnectionResult.SUCCESS. It joins the address lines of the first result. When there is no
     * connectivity, no result, an empty text or any exception, it returns the
     * service_not_available string, which endTrip later checks for.
     */
    public static String geocodeAddress(double latitude, double longitude, Context context) {
        try {
            if ((CarAutoUtils.isMobileDataEnabled(context) || CarAutoUtils.isWifiEnabled(context))
                    && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0) {
                List<Address> addresses;
                String address = "";
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());

                addresses = geocoder.getFromLocation(latitude, longitude, 1);

                if (addresses.size() > 0) {
                    int addrLines = addresses.get(0).getMaxAddressLineIndex();
                    for (int i = 0; i <= addrLines; i++) {
                        address += addresses.get(0).getAddressLine(i);
                        // Puts a newline between lines but none after the last one. With max index
                        // 1, the result is line0, a newline, then line1.
                        if (i <= addrLines - 1) address += "\n";
                    }
                }
                if (address.compareTo("") == 0)
                    return context.getString(R.string.service_not_available);

                return address;
            }

        } catch (Exception exc) {
            log.debug("Exception: ", exc);
        }

        return context.getString(R.string.service_not_available);

    }

    private void showForegroundNotification(Context context) {
        // Builds an ongoing notification that cannot be swiped away. Tapping it opens MainActivity
        // on top of its declared parent stack. startForeground keeps the service in the foreground
        // until cancelForegroundNotification runs.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.icon_steering_wheel)
                .setContentTitle(getString(R.string.app_name))
                .setAutoCancel(false)
                .setOngoing(true);
        Intent resultIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on the stack instead of
        // stacking a new one.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        builder.setContentIntent(resultPendingIntent);

        startForeground(notificationId, builder.build());
    }

    /**
     * Handles one fix in one of three ways: sniffing for driving speed, updating an active trip,
     * or, when neither applies, only refreshing the fields shown. In every case it publishes both
     * snapshots and sends a location broadcast. Any exception is logged, and that fix is dropped.
     */
    private void handleLocation(Location loc) {
        try {
            boolean updateGeo = false;
            lastLocation = loc;

            latitude = loc.getLatitude();
            this.longitude = loc.getLongitude();
            this.accuracy = loc.getAccuracy();
            this.speed = loc.getSpeed();
            this.altitude = loc.getAltitude();
            this.bearing = loc.getBearing();

            // While MainActivity is not in front, sniffing only watches speed. Within 5 minutes
            // (300000 ms since startElapsed), the first five fast fixes raise speedCheckCount to
            // 5, and each fast fix after that launches the UI. Once the window is over, the whole
            // service stops.
            if (sniffing && !MainActivity.isActive()) {
                if (SystemClock.elapsedRealtime() - startElapsed < 300000) {
                    if (speedCheckCount > 0) log.info("Checking speed threshold... " + speedCheckCount);
                    if (speed > speedThreshold && speedCheckCount == 5) {
                        log.info("GPS speed threshold detected!");
                        if (!MainActivity.isActive()) startMainUi();
                    } else if (speed > speedThreshold) {
                        speedCheckCount++;
                    }
                } else {
                    log.info("GPS speed threshold not detected!");
                    stopTracking();
                }
            } else if (tripActive) {
                // Clearing sniffing here means that once a trip runs, fixes are handled as trip
                // data even after MainActivity goes to the background.
                sniffing = false;
                // initialize start positions
                if (startLatitude == 0) startLatitude = latitude;
                if (startLongitude == 0) startLongitude = this.longitude;

                // Only fixes with enough satellites in fix (counted by the GNSS callback), an
                // accuracy within maxAccuracy and at least minSpeed add distance. The first
                // accepted fix adds nothing, because lastPoint is still null.
                if (satellitesInFix >= minSatellitesInFix && this.accuracy <= maxAccuracy && this.speed >= minSpeed) {
                    if (lastPoint != null) {
                        float distance = loc.distanceTo(this.lastPoint);
                        tripDistance += distance;
                        overallDistance += distance;
                    }
                    // update maximum speed
                    if (speed > maxSpeed) maxSpeed = speed;
                    lastPoint = loc;
                } else {
                    // if speed less then limit, consider vehicle stopped
                    if (speed < minSpeed) speed = 0;
                }
                // calculate average speed
                averageSpeed = tripDistance * 1000 / (SystemClock.elapsedRealtime() - startElapsed);

                // A position row is written only when the vehicle goes from moving to stopped or
                // back, or when an address refresh happens while speed is above zero.
                boolean updated = false;
                // determine trip status
                if (speed <= minSpeed) {
                    // handle stop event
                    if (moving) {
                        updated = true;
                        stoppedStart = SystemClock.elapsedRealtime() - movingStart;
                    }
                    moving = false;
                } else {
                    // handle start event
                    if (!moving) {
                        updated = true;
                        movingStart = SystemClock.elapsedRealtime() - stoppedStart;
                    }
                    moving = true;
                }

                // The address is refreshed after distanceInterval more metres or 30 seconds of
                // wall-clock time. In normal mode with lastDistanceRecorded at 200, a refresh
                // happens once tripDistance reaches 250.
                if (tripDistance >= lastDistanceRecorded + distanceInterval ||
                        Calendar.getInstance().getTimeInMillis() - lastGeocodeTime > 30000) {
                    lastGeocodeTime = Calendar.getInstance().getTimeInMillis();
                    lastDistanceRecorded = tripDistance;
                    address = addressAt(latitude, longitude);
                    if (speed > 0) updated = true;
                    updateGeo = true;
                }
                if (tripActive && updated) {
                    trackLog.insertPosition(String.valueOf(Calendar.getInstance().getTimeInMillis()),
                            String.valueOf(tripId), latitude, longitude, speed);
                }
            }
            // The timestamp is the time of processing, not the fix's own time.
            timeText = CarAutoUtils.formatTime(Calendar.getInstance().getTimeInMillis(), dateFormat);
            pushLocationData();
            pushTripStats();

            // updateGeo tells receivers whether the address was looked up again for this fix.
            Intent locIntent = new Intent("com.meldevex.carautobt.location.changed");
            locIntent.putExtra("updateGeo", updateGeo);
            appContext.sendBroadcast(locIntent);
        } catch (Exception exc) {
            log.debug("Exception: ", exc);
        }
    }

    /**
     * The static getters give other components the current trip flag and the shared snapshot
     * objects. getLastLocation returns null until a fix or a last-known location has been stored.
     */
    public static boolean isTripActive() {
        return tripActive;
    }

    public static GpsFix getLocationData() {
        return locationData;
    }

    /**
     * Cancels the notification by id, and stopForeground(true) also removes it as the service
     * leaves the foreground.
     */
    private void cancelForegroundNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
        stopForeground(true);
    }

    public static TripData getTripStats() {
        return tripStats;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public void onCreate() {
        // The service itself serves as the context for the DAOs, the broadcasts and Geocoder. The
        // preferences are fetched once here and reused by every method.
        log.debug("onCreate");
        appContext = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate();
    }

    /**
     * Prepares one tracking session. It opens the DAOs if they are closed, picks sampling values
     * from gpsState and registers one provider: GPS when enabled, otherwise network. It then seeds
     * the position from a last-known location or from stored preferences, geocodes that position
     * and runs any seeded fix through handleLocation so the snapshots are filled at once.
     */
    private void startGps() {
        try {
            log.debug("initializing GPS service...");
            listening = false;
            lastLocation = null;

            if (trackLog == null) {
                trackLog = new TripPositionDao(appContext);
                trackLog.open();
            }
            if (tripDb == null) {
                tripDb = new TripDao(appContext);
                tripDb.open();
            }

            // Pedestrian mode uses 5 s, a 10 m minimum, a 10 m geocoding step and 0.7 m/s. Power
            // saving uses 2 s and 100 m. Every other mode, SNIFFING included, uses 1 s and 50 m.
            // The non-pedestrian modes have no listener minimum distance and use 1.4 m/s.
            if (gpsState.compareTo(GpsMode.PEDESTRIAN.toString()) == 0) {
                // Pedestrian mode
                updateInterval = 5000;
                minDistance = 10;
                distanceInterval = 10;
                minSpeed = 0.7f;
            } else {
                minDistance = 0;
                if (gpsState.compareTo(GpsMode.POWER_SAVING.toString()) == 0) {
                    // Power saving mode
                    updateInterval = 2000;
                    distanceInterval = 100;
                } else {
                    // Normal mode
                    updateInterval = 1000;
                    distanceInterval = 50;
                }
                minSpeed = 1.4f;
            }

            locationManager = (LocationManager) appContext.getSystemService(LOCATION_SERVICE);

            if (locationManager != null) {
                try {
                    // getting GPS status
                    gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    // getting network status
                    networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // The GPS listener is always preferred. The satellite callback is registered
                    // only here, so with the network provider satellitesInFix stays at its old
                    // value.
                    if (gpsEnabled) {
                        log.debug("Registering to GPS listener");
                        listening = true;
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                updateInterval,
                                minDistance,
                                gpsListener);
                        locationManager.registerGnssStatusCallback(gpsStatusListener);
                        // lastLocation was cleared at the top of this method, so this branch
                        // always runs for whichever provider was chosen.
                        if (lastLocation == null) {
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            provider = LocationManager.GPS_PROVIDER;
                        }
                    }

                    if (!gpsEnabled && networkEnabled) {
                        log.debug("Registering to Network listener");
                        listening = true;
                        locationManager.requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER,
                                updateInterval,
                                minDistance,
                                networkListener);
                        if (lastLocation == null) {
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            provider = LocationManager.NETWORK_PROVIDER;
                        }
                    }

                    // if no provider is enabled
                    if (!gpsEnabled && !networkEnabled) {
                        log.debug("No provider found!");
                        listening = false;
                        if (lastLocation == null) {
                            lastLocation = locationManager
                                    .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                            provider = LocationManager.PASSIVE_PROVIDER;
                        }
                        Toast.makeText(
                                appContext,
                                "No GPS Provider Found",
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                } catch (SecurityException exc) {
                    log.debug("SecurityException: ", exc);
                }
            }

            if (lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                this.accuracy = lastLocation.getAccuracy();
                this.speed = lastLocation.getSpeed();
                this.altitude = lastLocation.getAltitude();
                this.bearing = lastLocation.getBearing();
            } else {
                // The stored coordinates are strings parsed as doubles. A missing key gives 0.0.
                latitude = Double.parseDouble(
                        prefs.getString("gps_latitude", "0.0"));
                longitude = Double.parseDouble(
                        prefs.getString("gps_longitude", "0.0"));
            }
            // endTrip stores overall_distance as a string, and this carries the running total
            // across sessions.
            overallDistance = Float.parseFloat(prefs.getString("overall_distance", "0"));
            // Resetting startElapsed here starts the sniffing window when GPS starts.
            startElapsed = SystemClock.elapsedRealtime();

            timeText = CarAutoUtils.formatTime(Calendar.getInstance().getTimeInMillis(), dateFormat);
            address = addressAt(latitude, longitude);
            if (lastLocation != null) handleLocation(lastLocation);
            // listening is false when no provider is enabled or registration failed.
            if (!listening && !settingsDialogShown) {
                showGpsSettingsDialog();
                settingsDialogShown = true;
            }
        } catch (Exception exc) {
            log.debug("Exception: ", exc);
        }
    }

    private void startNewTrip() {
        // Marks a trip active and resets its timers. When preferences still hold a trip_id, that
        // id is taken up again and no new row is inserted. Otherwise the current wall-clock millis
        // becomes the id, which is saved and inserted with the current figures. If a malformed
        // stored id makes parseLong throw, the caller catches and logs it.
        log.debug("Inizializing new trip...");

        tripActive = true;
        movingStart = SystemClock.elapsedRealtime();
        stoppedStart = movingStart;
        startElapsed = movingStart;
        tripId = Calendar.getInstance().getTimeInMillis();
        SharedPreferences.Editor editor = prefs.edit();

        // check for a crashed trip
        if (!prefs.getString("trip_id", "").isEmpty()) {
            tripId = Long.parseLong(prefs.getString("trip_id", ""));
            Toast.makeText(
                    appContext,
                    "Found crashed trip: " + CarAutoUtils.formatTime(tripId, dateFormat),
                    Toast.LENGTH_LONG
            ).show();
            log.debug("Found crashed trip: " + String.valueOf(tripId));
            log.debug(String.format("Found crashed trip: %s (%s)", String.valueOf(tripId),
                    CarAutoUtils.formatTime(tripId, dateFormat)));
        } else {
            editor.putString("trip_id", String.valueOf(tripId));
            tripDb.insertTrip(
                    String.valueOf(tripId),
                    (int) tripDistance,
                    addressAt(startLatitude, startLongitude),
                    "",
                    averageSpeed,
                    SystemClock.elapsedRealtime() - startElapsed,
                    startLatitude,
                    startLongitude,
                    latitude,
                    longitude,
                    0,
                    0
            );
        }
        // apply writes in the background, while endTrip uses commit, which writes at once.
        editor.apply();
    }

    /**
     * endTrip runs first, while the DAOs it needs are still open. Listeners are removed and flags
     * cleared before the DAOs close. The finally block removes the notification and stops the
     * service even if an earlier step throws.
     */
    private void stopTracking() {
        try {
            // finalize Trip event
            endTrip();

            if (locationManager != null) {
                log.info("Unregistering from all listeners");
                locationManager.removeUpdates(gpsListener);
                locationManager.removeUpdates(networkListener);
                locationManager.unregisterGnssStatusCallback(gpsStatusListener);
            }
            networkEnabled = false;
            gpsEnabled = false;
            listening = false;
            settingsDialogShown = false;
            speedCheckCount = 0;
            sniffing = false;
            // Going back to IDLE lets the next mode intent pass the check in onStartCommand and
            // restart GPS.
            gpsState = GpsMode.IDLE.toString();

            if (trackLog != null) {
                trackLog.close();
                trackLog = null;
            }
            if (tripDb != null) {
                tripDb.close();
                tripDb = null;
            }
        } catch (Exception exc) {
            log.debug("Exception: ", exc);
        } finally {
            cancelForegroundNotification(appContext);
            stopSelf();
        }
    }

    /**
     * A trip longer than 100 m gets its end point, distance, average speed, duration and addresses
     * saved. A shorter one is deleted together with its positions; for example, an 80 m trip
     * leaves no row behind. In every case trip_id is cleared and the per-trip counters reset.
     */
    private void endTrip() {
        SharedPreferences.Editor editor = prefs.edit();
        if (tripActive) {
            log.info("Finalizing trip event...");
            try {
                // get trip reference
                Trip trip = tripDb.getTrip(String.valueOf(tripId));
                // update trip data if great then 100 m
                if (tripDistance > 100) {
                    // The overall distance comes from the published snapshot, which pushTripStats
                    // set after the last fix, before the counters below are reset.
                    editor.putString("overall_distance", String.valueOf(tripStats.getOverallDistance()));
                    long tripEnd = Calendar.getInstance().getTimeInMillis();
                    trackLog.insertPosition(String.valueOf(tripEnd),
                            String.valueOf(tripId), latitude, longitude, speed);
                    if (trip != null) {
                        trip.setDistance((int) tripDistance);
                        trip.setAvgSpeed(averageSpeed);
                        // Duration is end wall-clock time minus tripId, so a resumed trip counts
                        // from its original creation.
                        trip.setDuration((int) (tripEnd - tripId));
                        trip.setEndLat(latitude);
                        trip.setEndLong(longitude);
                        // update trip's start address if needed
                        if (trip.getStartDescription().compareTo(
                                appContext.getString(R.string.service_not_available)
                        ) == 0) {
                            trip.setStartDescription(addressAt(startLatitude, startLongitude));
                        }
                        trip.setEndDescription(addressAt(latitude, longitude));
                        tripDb.updateTrip(trip);
                    }
                } else {
                    log.debug(String.format("Deleting trip: %s (%s)",
                            String.valueOf(tripId), CarAutoUtils.formatTime(tripId, dateFormat)));
                    // delete Trip
                    trackLog.deleteForTrip(String.valueOf(tripId));
                    if (trip != null) tripDb.deleteTrip(trip);
                }
            } catch (Exception exc) {
                log.debug("Exception: ", exc);
            }
        }
        // reset trip preferences
        editor.putString("trip_id", "");
        editor.commit();
        tripActive = false;

        moving = false;
        tripDistance = 0;
        maxSpeed = 0;
        startLatitude = 0;
        startLongitude = 0;
        // A fresh id and fresh timers start the idle figures from now. averageSpeed is not reset
        // here.
        tripId = Calendar.getInstance().getTimeInMillis();
        movingStart = SystemClock.elapsedRealtime();
        stoppedStart = movingStart;
        startElapsed = movingStart;
        // Publishing at once lets readers see the zeroed trip without waiting for the next fix.
        pushTripStats();
    }

    /**
     * Copies the current location fields into the shared GpsFix that getLocationData returns.
     */
    private void pushLocationData() {
        locationData.setAccuracy(accuracy);
        locationData.setAltitude(altitude);
        locationData.setBearing(bearing);
        locationData.setLatitude(latitude);
        locationData.setLongitude(longitude);
        locationData.setSatellites(satellites);
        locationData.setSatellitesInFix(satellitesInFix);
        locationData.setSpeed(speed);
        locationData.setAddress(address);
        locationData.setProvider(provider);
        locationData.setTime(timeText);
    }

    /**
     * The three time values are published as raw elapsedRealtime-based marks, not as durations.
     */
    private void pushTripStats() {
        tripStats.setSpeed(speed);
        tripStats.setTripDistance(tripDistance);
        tripStats.setOverallDistance(overallDistance);
        tripStats.setAverageSpeed(averageSpeed);
        tripStats.setMaxSpeed(maxSpeed);
        tripStats.setStartTime(startElapsed);
        tripStats.setStoppedTime(stoppedStart);
        tripStats.setMovingTime(movingStart);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.debug("onStartCommand: " + (intent == null ? "NULL" : intent.getAction()));
        try {
            if (stopServiceAction.compareTo(intent.getAction()) == 0) {
                // Stop the service
                stopTracking();
            } else if (newTripAction.compareTo(intent.getAction()) == 0) {
                // Start a new trip
                endTrip();
                // The preceding endTrip finishes any current trip and clears trip_id, so this
                // creates a new row.
                startNewTrip();
            } else if (endTripAction.compareTo(intent.getAction()) == 0) {
                // End the current trip
                endTrip();
            } else if (reloadServiceAction.compareTo(intent.getAction()) == 0) {
                if (!listening) {
                    // start GPS monitoring
                    startGps();
                } else {
                    log.debug("GPS service is already active!");
                }
            } else {
                // Any other action is a mode name, and it is ignored when the same mode is already
                // listening. When already listening, only gpsState, the sniffing flag and the
                // notification change, because startGps, which applies the sampling values, runs
                // only when not listening.
                if (!listening || gpsState.compareTo(intent.getAction()) != 0) {
                    // set the state
                    gpsState = intent.getAction();
                    // Neither sniffing nor pedestrian mode puts the service in the foreground.
                    if (gpsState.compareTo(GpsMode.SNIFFING.toString()) == 0) {
                        // set Sniffing mode
                        sniffing = true;
                    } else if (gpsState.compareTo(GpsMode.PEDESTRIAN.toString()) != 0) {
                        showForegroundNotification(appContext);
                    }

                    if (!listening) {
                        // start GPS monitoring
                        startGps();
                    }
                    // start a trip automatically unless in pedestrian or sniffing mode
                    if (prefs.getBoolean("auto_trip_start", Defaults.DEFAULT_AUTO_TRIP_START)
                            && gpsState.compareTo(GpsMode.PEDESTRIAN.toString()) != 0
                            && gpsState.compareTo(GpsMode.SNIFFING.toString()) != 0
                            && !tripActive) {
                        startNewTrip();
                    }
                }
            }
        } catch (Exception exc) {
            log.debug("Exception: ", exc);
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }

    /**
     * Built with the service context. Settings opens the system location source screen, and Cancel
     * simply closes the dialog.
     */
    public void showGpsSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(appContext);

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.gps_settings));

        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.gps_message));

        // On pressing Settings button
        alertDialog.setPositiveButton(getString(R.string.settings),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        appContext.startActivity(intent);
                    }
                });

        // on pressing cancel button
        alertDialog.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * NEW_TASK is needed because the activity is started from a service context. CLEAR_TOP reuses
     * any MainStartActivity already in the task.
     */
    private void startMainUi() {

        log.debug("Starting UI...");

        Intent intent = new Intent(getBaseContext(), MainStartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }

    /**
     * The constant names are sent as intent actions and kept in gpsState. Only PEDESTRIAN and
     * POWER_SAVING get their own sampling values in startGps.
     */
    public enum GpsMode {
        DEFAULT, POWER_SAVING, PEDESTRIAN, SNIFFING, IDLE
    }

    // GpsStatus listeners are refused from Android 12 on; GnssStatus carries the same counts.
    GnssStatus.Callback gpsStatusListener = new GnssStatus.Callback() {
        // Recounts all satellites and those used in the fix on each status update. handleLocation
        // uses the fix count for its distance check, and gpsListener uses it to drop the network
        // listener. status is a fixed event code sent along for receivers.
        public void onSatelliteStatusChanged(GnssStatus gpsStatus) {
            int status = GpsStatus.GPS_EVENT_SATELLITE_STATUS;
            // The counts are reset before the loop, so a SecurityException partway through leaves
            // partial counts, which are still broadcast.
            satellites = 0;
            satellitesInFix = 0;
            try {
                for (int i = 0; i < gpsStatus.getSatelliteCount(); i++) {
                    if (gpsStatus.usedInFix(i)) satellitesInFix++;
                    satellites++;
                }
            } catch (SecurityException exc) {
                log.debug("SecurityException: ", exc);
            }

            Intent gpsIntent = new Intent("com.meldevex.carautobt.gps.changed");
            gpsIntent.putExtra("satellites", satellites);
            gpsIntent.putExtra("satellitesInFix", satellitesInFix);
            gpsIntent.putExtra("status", status);

            appContext.sendBroadcast(gpsIntent);
        }
    };

    public LocationListener gpsListener = new LocationListener() {
        public void onLocationChanged(android.location.Location location) {
            provider = LocationManager.GPS_PROVIDER;
            // Once GPS has at least 3 satellites in the fix, network updates are removed and
            // networkEnabled is cleared, so this happens only once.
            if (networkEnabled && satellitesInFix >= 3) {
                // unregister from Network Provider's listener
                log.debug("Unregistering from Network listener");
                locationManager.removeUpdates(networkListener);
                networkEnabled = false;
            }
            handleLocation(location);
        }

        // Provider enable, disable and status events are ignored. Providers are chosen only in
        // startGps.
        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public LocationListener networkListener = new LocationListener() {
        public void onLocationChanged(android.location.Location location) {
            // Labels the fix as coming from the network and hands it to the same handling as GPS
            // fixes.
            provider = LocationManager.NETWORK_PROVIDER;
            handleLocation(location);
        }

        // As with gpsListener, provider changes here are ignored.
        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
}
