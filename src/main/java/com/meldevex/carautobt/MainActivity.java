/*
 * Runs the dashboard screen and owns the app's session. onCreate marks the app running, listens
 * for the exit and settings broadcasts, starts location tracking, applies the car settings unless
 * they were already changed, and fills the shared launcher-app list on a worker thread when it is
 * empty. The lifecycle callbacks record in AppState whether the screen is in front and when it
 * went to the background or stopped. Exit comes from the menu or a broadcast; it restores the car
 * settings, sends the GPS service its stop action and finishes. The transport buttons send media
 * key broadcasts.
 */
package com.meldevex.carautobt;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.services.GPSTracker;
import com.meldevex.carautobt.unlock.model.AppEntry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The dashboard: hosts PageStripsFragment and the ad banner, follows the location while it runs
 * and applies the car settings until it exits.
 */
public class MainActivity extends AppCompatActivity {
    private static final Logger log = Logger.getLogger(MainActivity.class);

    /**
     * True from onCreate until onDestroy. It is static so that other code can ask isRunning()
     * without holding the activity.
     */
    private static boolean running;

    /**
     * The order is the one in which the dashboard's mode button cycles.
     */
    public enum RadioMode {
        MAP, MUSIC, CLOCK, LOCATION
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Unlike isRunning, this is true only between onResume and onPause, because those callbacks
     * set the AppState flag.
     */
    public static boolean isActive() {
        return AppState.isMainScreenActive();
    }

    /**
     * Static so that receivers elsewhere can register for these location and GPS actions without
     * an instance.
     */
    public static IntentFilter getLocationFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meldevex.carautobt.location.changed");
        filter.addAction("com.meldevex.carautobt.gps.changed");
        return filter;
    }

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so a receiver registered with this filter gets
     * the last battery state at once instead of waiting for the next change.
     */
    public static IntentFilter getDashboardFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meldevex.carautobt.bt.connected");
        filter.addAction("com.meldevex.carautobt.bt.disconnected");
        filter.addAction("com.meldevex.carautobt.bt.connecting");
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction("com.android.music.metachanged");
        filter.addAction("com.android.music.playstatechanged");
        return filter;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it still gets exit requests while
     * the dashboard is paused or stopped.
     */
    private final BroadcastReceiver appReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.meldevex.carautobt.app.exit".equals(intent.getAction())) {
                // The extra defaults to true, so an exit broadcast without it asks the user first;
                // only an explicit false exits at once.
                if (intent.getBooleanExtra("showDialog", true)) {
                    confirmExit();
                } else {
                    exitApp();
                }
            } else if ("com.example.carautobt.app.settings".equals(intent.getAction())) {
                startActivity(new Intent(MainActivity.this, com.meldevex.carautobt.ui.SettingsActivity.class));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        running = true;

        IntentFilter filter = new IntentFilter("com.meldevex.carautobt.app.exit");
        filter.addAction("com.example.carautobt.app.settings");
        registerReceiver(appReceiver, filter);

        CarAutoUtils.startGpsTracking(this);
        // Car settings are saved and applied only while AppState reports that the automatic
        // settings have not been changed.
        if (!AppState.isAutoSettingsChanged(this)) {
            CarAutoUtils.saveAndApplyCarSettings(this);
        }
        // The app list lives in AppState, so only a creation that finds it empty pays for the
        // query. The query runs on a worker thread because resolving labels and icons for every
        // app can be slow.
        if (AppState.getPackageList().isEmpty()) {
            CarAutoUtils.runInThread(new Runnable() {
                @Override
                public void run() {
                    AppState.setPackageList(loadLaunchableApps());
                }
            });
        }
    }

    /**
     * Builds one entry per launcher activity, sorted by display label; a package with two launcher
     * activities yields two entries with the same package name.
     */
    private ArrayList<AppEntry> loadLaunchableApps() {
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN, null);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        ArrayList<AppEntry> entries = new ArrayList<AppEntry>();
        for (ResolveInfo info : apps) {
            entries.add(new AppEntry(info.loadLabel(pm).toString(), info.activityInfo.packageName,
                    info.loadIcon(pm)));
        }
        return entries;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.setMainScreenActive(true);
    }

    @Override
    protected void onPause() {
        // Cleared and timestamped before super.onPause(), so isActive() is already false while the
        // pause completes.
        AppState.setMainScreenActive(false);
        AppState.setBackgroundTime(Calendar.getInstance().getTimeInMillis());
        super.onPause();
    }

    @Override
    protected void onStop() {
        AppState.setStopTime(Calendar.getInstance().getTimeInMillis());
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs the registration in onCreate; after this no exit or settings broadcast reaches the
        // activity.
        unregisterReceiver(appReceiver);
        running = false;
        super.onDestroy();
    }

    private void confirmExit() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.exit))
                .setMessage(getString(R.string.confirm_alert_msg))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitApp();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * Puts the car settings back, stops following the location and closes the dashboard.
     */
    private void exitApp() {
        log.debug("Exit");
        // Settings are restored before finish(), while the activity is still a live context.
        // Finishing then leads to onDestroy, which unregisters the receiver and clears running.
        CarAutoUtils.restoreCarSettings(this);
        CarAutoUtils.startGpsService(GPSTracker.stopServiceAction, getApplicationContext());
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handled items return true below; anything else falls through to the superclass.
        if (id == R.id.action_trips) {
            startActivity(new Intent(this, TripsActivity.class));
        } else if (id == R.id.action_locator) {
            startActivity(new Intent(this, LocatorActivity.class));
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.action_exit) {
            confirmExit();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void onMenuButtonClick(View view) {
        openOptionsMenu();
    }

    public void onPlayButtonClick(View view) {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    public void onPrevButtonClick(View view) {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    public void onNextButtonClick(View view) {
        sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    /**
     * Sends a press and a release of the key to the player chosen in media_player, or to every
     * player where none is chosen.
     */
    private void sendMediaKey(int keyCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String player = prefs.getString("media_player", "");
        long now = SystemClock.uptimeMillis();
        // A press is a DOWN followed by an UP with the same key code and timestamps; the play
        // button, for example, sends both halves of KEYCODE_MEDIA_PLAY_PAUSE.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(now, now, action, keyCode, 0));
            // With no chosen player the broadcast is left open, so every registered media button
            // receiver may take it.
            if (!player.isEmpty()) intent.setPackage(player);
            sendOrderedBroadcast(intent, null);
        }
    }
}
