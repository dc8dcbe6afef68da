/*
 * Keeps a charger-event receiver registered at runtime and re-arms itself through one-shot alarms.
 * START_SERVICE registers a RegisterReceiver for power connect and disconnect and arms the first
 * KEEP_ALIVE alarm. Each KEEP_ALIVE command checks whether the main activity has sat idle in the
 * background too long, broadcasts an exit request if so, and arms the next alarm. STOP_SERVICE
 * cancels the pending alarm and stops the service. On Android O or later, a destroyed service asks
 * RegisterReceiver to start it again while a power feature is enabled.
 */
package com.meldevex.carautobt.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.consent.Defaults;
import com.meldevex.carautobt.receivers.RegisterReceiver;
import com.meldevex.carautobt.MainActivity;

import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterService extends Service {

    private static final Logger log = LoggerFactory.getLogger(RegisterService.class);

    /**
     * The runtime-registered power receiver. It is null until START_SERVICE first runs and is
     * replaced on each later START_SERVICE.
     */
    BroadcastReceiver receiver;
    /**
     * Idle threshold in seconds (600 = 10 minutes), compared against both elapsed times in
     * scheduleKeepAlive.
     */
    int idleLimit = 600;

    private IntentFilter buildPowerFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        return filter;
    }

    private void registerPowerReceiver() {
        log.debug("Register receiver for POWER_CONNECTED / POWER_DISCONNECTED events!!!: ");
        try {
            // Unregistering the previous instance first stops repeated START_SERVICE commands from
            // leaving two receivers that would each handle every power event.
            if (receiver != null) unregisterReceiver(receiver);
            receiver = new RegisterReceiver();
            registerReceiver(receiver, buildPowerFilter());
            // Arms the first KEEP_ALIVE alarm. An exception thrown above skips this, because the
            // catch only logs.
            scheduleKeepAlive();

        } catch (Exception e) {
            log.debug("Exception: ", e);
        }
    }

    private PendingIntent buildPendingIntent(String action) {
        Intent i = new Intent(this, RegisterService.class);
        i.setAction(action);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent for a given action,
        // so the STOP_SERVICE branch can cancel the armed alarm by rebuilding it.
        return PendingIntent.getService(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void scheduleKeepAlive() {
        // Idle tracking runs only while MainActivity reports running, and time spent in the
        // foreground refreshes the last active time on each tick.
        if (MainActivity.isRunning()) {
            if (AppState.isAppInForeground()) {
                AppState.setLastActiveTime(Calendar.getInstance().getTimeInMillis());
            }

            // Both values are whole seconds since the recorded stop and background times. For
            // example, a stop 700 000 ms ago gives 700, which is above the 600 limit.
            long timeToStop = (Calendar.getInstance().getTimeInMillis() - AppState.getStopTime()) / 1000;
            long timeFromBackground = (Calendar.getInstance().getTimeInMillis() - AppState.getBackgroundTime()) / 1000;

            // Exit is requested only when the app is in the background and both elapsed times
            // exceed idleLimit. One recent time alone is enough to prevent it.
            if (!AppState.isAppInForeground() && timeToStop > idleLimit && timeFromBackground > idleLimit) {
                log.info("App is no more used!");

                Intent intent = new Intent("com.meldevex.carautobt.app.exit");
                intent.putExtra("showDialog", false);
                sendBroadcast(intent);
            }

            if (!AppState.isAppInForeground()) {
                log.info("Stop time: " + timeToStop + " Background time: " + timeFromBackground);
            }
        }

        // Check more often (10 s) while the main activity runs, otherwise every 30 s
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The alarm is a one-shot set on non-waking ELAPSED_REALTIME, so the chain continues only
        // because each KEEP_ALIVE command calls this method again. For example, with the activity
        // not running the next check comes at now + 30 000 ms.
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (MainActivity.isRunning() ? 10 : 30) * 1000, buildPendingIntent("KEEP_ALIVE"));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later the service enters the foreground before handling the command and
                // leaves it again below once the command is done.
                startForeground(AppState.getNotificationId(), CarAutoUtils.buildNotification(this));
            }

            if ("KEEP_ALIVE".equals(intent.getAction())) {
                scheduleKeepAlive();
            } else if ("STOP_SERVICE".equals(intent.getAction())) {
                ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(buildPendingIntent("KEEP_ALIVE"));
                stopSelf();
            } else if ("START_SERVICE".equals(intent.getAction())) {
                registerPowerReceiver();
            }

            // DETACH keeps the notification visible while the main activity runs, and REMOVE takes
            // it down otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (MainActivity.isRunning()) {
                    stopForeground(STOP_FOREGROUND_DETACH);
                } else {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                }
            }

        } catch (Exception e) {
            log.debug("Exception: ", e);
        }

        // The system restarts the service after it is killed and redelivers the last intent, so
        // the last command runs again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        log.debug("Service destroyed!!!!!");

        // A receiver that is still registered when the service is destroyed is reported by Android
        // as leaked.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        // The restart request happens only on O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Missing preference keys fall back to the Defaults constants, which then decide
            // whether a restart is wanted.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean bluetoothOnEnabled = sharedPref.getBoolean("power_on_bluetooth", Defaults.DEFAULT_POWER_ON_BLUETOOTH);
            boolean bluetoothOffEnabled = sharedPref.getBoolean("power_off_bluetooth", Defaults.DEFAULT_POWER_OFF_BLUETOOTH);
            boolean gpsEnabled = sharedPref.getBoolean("check_gps", Defaults.DEFAULT_CHECK_GPS);

            // Ask the receiver to restart this service while any power feature is enabled
            if (bluetoothOnEnabled || bluetoothOffEnabled || gpsEnabled) {
                // An explicit intent to RegisterReceiver, whose INTENT_RESTART branch sends
                // START_SERVICE back to this service.
                Intent intent = new Intent(this, RegisterReceiver.class);
                intent.setAction("INTENT_RESTART");
                sendBroadcast(intent);
            }
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
