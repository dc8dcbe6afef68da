/*
 * Keeps one analytics tracker per TrackerId, created on first request and reused afterwards, and
 * at startup turns on logging when the stored logs_enabled preference, or its default, is true.
 */
package com.meldevex.carautobt;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.consent.Defaults;

import java.util.HashMap;

public class CarAutoApplication extends Application {

    public enum TrackerId {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    HashMap<TrackerId,Tracker> trackers = new HashMap<>();

    /**
     * Synchronized so two threads asking for one id cannot both create a tracker; every id is
     * built from the same property string but gets its own Tracker.
     */
    public synchronized Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {
            Tracker t = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }

    @Override
    public void onCreate() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean isLogEnabled = sharedPrefs.getBoolean("logs_enabled", Defaults.DEFAULT_LOGS_ENABLED);

        // Runs before super.onCreate(); a false value leaves logging setup untouched.
        if (isLogEnabled)
            CarAutoUtils.configureLogging(isLogEnabled);

        super.onCreate();
    }

}
