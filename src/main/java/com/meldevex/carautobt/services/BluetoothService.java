/*
 * Runs Bluetooth power and A2DP connection as a state machine keyed on the intent action.
 * onStartCommand re-reads preferences, then handles power, scan, connect, shutdown and reload
 * commands, while AlarmManager delivers delayed actions back to this same service. The
 * ConnectionState and the scan attempt counter are kept as static state in AppState. A power-on
 * schedules BT_SCAN after 5 s, and each scan reschedules itself every scanInterval until it
 * connects or runs out of retries. Power loss schedules BT_SHUTDOWN and GPS_STOP after 5 s, which
 * POWER_CONNECTED cancels. Connections go through an A2DP binder reached by reflection, and the UI
 * is told of changes by broadcasts.
 */
package com.meldevex.carautobt.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.IBluetoothA2dp;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.meldevex.carautobt.MainActivity;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.consent.Defaults;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;

import org.apache.log4j.Logger;

public class BluetoothService extends IntentService {
    private static final Logger log = Logger.getLogger(BluetoothService.class);
    /**
     * Loaded in onCreate, which the service lifecycle runs before any onStartCommand that reads
     * it.
     */
    private SharedPreferences preferences;
    /**
     * Milliseconds between scans. It is refreshed from preferences at the start of every
     * onStartCommand, so scanForDevice logs the current interval.
     */
    private long scanInterval;

    /**
     * Kept in AppState. This service moves it through ON, CONNECTING, CONNECTED, DISCONNECTED,
     * OFF, SHUTTING_DOWN and RELOADING.
     */
    public enum ConnectionState {
        OFF,
        ON,
        CONNECTED,
        DISCONNECTED,
        CONNECTING,
        SHUTTING_DOWN,
        RELOADING,
        NOT_AVAILABLE
    }

    public BluetoothService() {
        super("BluetoothService");
    }

    /**
     * Null when the device has no Bluetooth adapter; getPairedDevices returns null in that case.
     */
    private static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Request code 0 is shared, but PendingIntents are told apart by their intent's action, so
     * each action gets its own PendingIntent. Rebuilding one with the same action lets cancel()
     * find an alarm set earlier, and FLAG_UPDATE_CURRENT reuses the existing one instead of adding
     * another.
     */
    private PendingIntent buildActionIntent(final String action) {
        Intent intent = new Intent(this, BluetoothService.class);
        intent.setAction(action);
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Turns the adapter on first if it is off, then returns the bonded devices.
     */
    public static Set<BluetoothDevice> getPairedDevices() {
        if (adapter != null) {
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
            return adapter.getBondedDevices();
        }
        return null;
    }

    /**
     * Runs for BT_POWER_ON, and for POWER_CONNECTED in modes 1 or 3. An off adapter is enabled and
     * the state becomes ON. An adapter that is already on checks for an A2DP link instead.
     * Afterwards, any state but CONNECTED starts a scan chain, provided a paired device has been
     * chosen.
     */
    private void handlePowerOn(AlarmManager alarmManager, long now, String selectedBtMacAddress) {
        if (!adapter.isEnabled()) {
            log.debug("Turning bt on...");
            adapter.enable();
            AppState.setBluetoothState(ConnectionState.ON);
        } else {
            // Bluetooth already on: check for an existing A2DP profile connection
            if (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothAdapter.STATE_CONNECTED) {
                log.debug("Previous A2DP profile connection detected!");
                AppState.setBluetoothState(ConnectionState.CONNECTED);
                sendBroadcast(new Intent("com.meldevex.carautobt.bt.connected"));
            }else if (AppState.getBluetoothState() != ConnectionState.CONNECTED && AppState.getBluetoothState() != ConnectionState.CONNECTING) {
                AppState.setBluetoothState(ConnectionState.ON);
            }
        }
        // compareTo("") != 0 means a paired device address has been stored.
        if (AppState.getBluetoothState() != ConnectionState.CONNECTED && selectedBtMacAddress.compareTo("") != 0) {
            log.debug("Set alarm to scan devices!");
            // The scan attempt counter is reset to 1 here, raised after each BT_SCAN.
            AppState.setScanAttempt(1);
            // For example, with now = 100000 the first BT_SCAN fires at elapsed time 105000.
            // ELAPSED_REALTIME does not wake the device, so the alarm can fire later while it
            // sleeps.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, 5000 + now,
                    buildActionIntent("BT_SCAN"));
        }
    }

    @Override
    public void onCreate() {
        log.debug("onCreate");
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log.debug("onHandleIntent: alarm fired!");
    }

    /**
     * Asks the A2DP proxy to connect only when the device reports STATE_DISCONNECTED, so a device
     * that is already connecting or connected is left alone. A null proxy or any exception skips
     * the attempt, and the BT_SCAN chain tries again later.
     */
    private void connectDevice(BluetoothDevice device) {
        IBluetoothA2dp a2dp;
        try {
            a2dp = getA2dpProxy();
            if (a2dp != null) {
                if (a2dp.getConnectionState(device, getAttributionSource()) == BluetoothProfile.STATE_DISCONNECTED) {
                    log.debug("Connecting to device...");
                    a2dp.connect(device, getAttributionSource());
                }
            }
        } catch (Exception e) {
            log.debug("Exception: ", e);
        }
    }

    /**
     * Sets DISCONNECTED while the adapter is still on and OFF when it is not, then tells the UI
     * only if it is running.
     */
    private void handleDisconnected() {
        log.debug("BT device is not connected!");
        AppState.setBluetoothState(adapter.isEnabled() ? ConnectionState.DISCONNECTED : ConnectionState.OFF);
        if (MainActivity.isRunning()) {
            sendBroadcast(new Intent("com.meldevex.carautobt.bt.disconnected"));
        }
        //PUSH BT disconnection event to UI
    }

    /**
     * Walks the bonded devices and hands the first one whose address exactly equals the stored
     * one, case included, to connectDevice. Without a match this attempt does nothing. For
     * example, attempt 2 with the default 30000 ms interval logs "attempt 2. Next in 30 seconds".
     */
    private void scanForDevice(String selectedBtMacAddress) {
        String message;
        try {
            message = String.format(Locale.UK, "Searching for BT devices (attempt %d). Next in %d seconds", AppState.getScanAttempt(), scanInterval / 1000);
            log.info(message);

            for (BluetoothDevice device : adapter.getBondedDevices()) {
                String btMacAddress = device.getAddress();

                log.debug("Found device: " + device.getName());
                if (btMacAddress.compareTo(selectedBtMacAddress) == 0) {
                    connectDevice(device);
                    break;
                }
            }
        } catch (Exception e) {
            log.debug("Exception: ", e);
        }
    }

    /**
     * BT_SHUTDOWN cancels the scan alarm before calling this, so no scan is left pending once the
     * state is OFF.
     */
    private void shutdownBluetooth() {
        log.debug("Shutting down BT...");
        adapter.disable();
        AppState.setBluetoothState(ConnectionState.OFF);
    }

    /**
     * Reaches the A2DP binder service through reflection on hidden platform classes. Any failure
     * in the lookup, the invocation or the cast is logged and yields null.
     */
    private IBluetoothA2dp getA2dpProxy()
    {
        try
        {
            // Get service manager binder object
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getService = serviceManagerClass.getDeclaredMethod("getService", String.class);
            IBinder bluetoothBinder = (IBinder) getService.invoke(null, "bluetooth_a2dp");

            // Get the interface class, whose first nested class is the stub
            Class<?> a2dpInterfaceClass = Class.forName("android.bluetooth.IBluetoothA2dp");
            Class<?>[] classes = a2dpInterfaceClass.getDeclaredClasses();

            // Lookup the method to cast the binder to an a2dp object
            Method asInterface = classes[0].getDeclaredMethod("asInterface", IBinder.class);
            asInterface.setAccessible(true);

            // Invoke the asInterface method on our binder
            return (IBluetoothA2dp) asInterface.invoke(null, new Object[] {bluetoothBinder});
        }
        catch (Exception e)
        {
            log.debug("Exception: ", e);
        }

        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            log.debug("onStartCommand: " + intent.getAction());

            long currentTime                = SystemClock.elapsedRealtime();

            // Preference values checked by the state machine
            String selectedBtMacAddress     = preferences.getString("bluetooth_paired_device", "");
            Integer automaticMode           = Integer.parseInt(preferences.getString("bluetooth_auto_event", "0"));
            boolean gpsCheckEnabled         = preferences.getBoolean("check_gps", Defaults.DEFAULT_CHECK_GPS);
            boolean powerOnBluetooth        = preferences.getBoolean("power_on_bluetooth", Defaults.DEFAULT_POWER_ON_BLUETOOTH);
            boolean powerOffBluetooth       = preferences.getBoolean("power_off_bluetooth", Defaults.DEFAULT_POWER_OFF_BLUETOOTH);
            // The default is 30 * 1000 = 30000 ms, stored as text, and the value must parse as a
            // long.
            scanInterval                    = Long.parseLong(preferences.getString("bluetooth_updates", String.valueOf(30 * 1000)));
            int maxRetries                  = Integer.parseInt(preferences.getString("bluetooth_retries", "5"));
            AlarmManager alarmManager       = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

            if ("BT_POWER_ON".equals(intent.getAction())) {
                // Prevent bluetooth shutdown on new power on event
                alarmManager.cancel(buildActionIntent("BT_SHUTDOWN"));
                handlePowerOn(alarmManager, currentTime, selectedBtMacAddress);
            }

            // Power outlet connected
            else if ("POWER_CONNECTED".equals(intent.getAction())) {
                // Prevent any power off events
                alarmManager.cancel(buildActionIntent("BT_SHUTDOWN"));
                alarmManager.cancel(buildActionIntent("GPS_STOP"));

                if ((automaticMode == 1 || automaticMode == 3) && powerOnBluetooth) {
                    handlePowerOn(alarmManager, currentTime, selectedBtMacAddress);
                }

                // GPS sniffing starts only when the UI is closed and the shared GPS state string
                // equals IDLE, so a GPS mode that is already active is not restarted.
                if (!MainActivity.isRunning() &&
                        gpsCheckEnabled &&
                        GPSTracker.gpsState.compareTo(GPSTracker.GpsMode.IDLE.toString()) == 0
                        ) {
                    CarAutoUtils.startGpsService(GPSTracker.GpsMode.SNIFFING.toString(), getBaseContext());
                }
            } else if ("POWER_DISCONNECTED".equals(intent.getAction())) {

                // Schedules GPS_STOP 5000 ms later; a POWER_CONNECTED within that time cancels it.
                if (gpsCheckEnabled && GPSTracker.gpsState.compareTo(GPSTracker.GpsMode.IDLE.toString()) != 0) {
                    log.debug("Set alarm to stop GPS!");
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, 5000 + currentTime,
                            buildActionIntent("GPS_STOP"));
                }

                if (automaticMode == 1 || automaticMode == 3) {
                    if (powerOffBluetooth) {
                        log.debug("Set alarm to shutdown bluetooth!");
                        // SHUTTING_DOWN is set at once, but the adapter is only disabled when
                        // BT_SHUTDOWN fires 5 s later. A power-on in between cancels that alarm.
                        AppState.setBluetoothState(ConnectionState.SHUTTING_DOWN);
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME, 5000 + currentTime,
                                buildActionIntent("BT_SHUTDOWN"));
                    }
                }
            } else if ("GPS_STOP".equals(intent.getAction())) {
                // GPS is left running if the UI came up during the delay.
                if (!MainActivity.isRunning()) {
                    log.debug("Application is not running, stopping GPS service...");
                    CarAutoUtils.startGpsService(GPSTracker.stopServiceAction, getBaseContext());
                }
            } else if ("BT_SHUTDOWN".equals(intent.getAction())) {
                // Skip the shutdown while the UI is running, unless power off is set for mode 1
                if (!MainActivity.isRunning()
                        || (powerOffBluetooth && automaticMode == 1)
                        ) {
                    // The scan alarm is cancelled first, so no BT_SCAN fires after the adapter is
                    // switched off.
                    alarmManager.cancel(buildActionIntent("BT_SCAN"));
                    shutdownBluetooth();
                }
            } else if ("BT_SCAN".equals(intent.getAction())) {
                // With maxRetries = 5, handlePowerOn sets the attempt to 1. Attempts 1 to 5 each
                // scan, raise the counter and reschedule. The BT_SCAN that then sees attempt 6
                // falls to the branch below.
                if (AppState.getBluetoothState() != ConnectionState.CONNECTED && adapter.isEnabled() && AppState.getScanAttempt() <= maxRetries) {
                    //PUSH connecting event to UI
                    AppState.setBluetoothState(ConnectionState.CONNECTING);
                    scanForDevice(selectedBtMacAddress);
                    AppState.setScanAttempt(AppState.getScanAttempt() + 1);
                    // The next alarm is measured from the time read at the start of this command,
                    // not from when the scan finished.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, currentTime + scanInterval,
                            buildActionIntent("BT_SCAN"));
                    sendBroadcast(new Intent("com.meldevex.carautobt.bt.connecting"));
                } else if (AppState.getBluetoothState() != ConnectionState.CONNECTED) {
                    handleDisconnected();
                }
            } else if ("BT_CANCEL_SCAN".equals(intent.getAction())) {
                // Ends the scan chain. The state then drops to DISCONNECTED or OFF unless a
                // connection is already up.
                alarmManager.cancel(buildActionIntent("BT_SCAN"));

                if (AppState.getBluetoothState() != ConnectionState.CONNECTED) {
                    handleDisconnected();
                }
            } else if ("BT_CONNECTED".equals(intent.getAction())) {
                // A reported connection ends the scan chain, so no later BT_SCAN overrides the
                // CONNECTED state.
                alarmManager.cancel(buildActionIntent("BT_SCAN"));

                AppState.setBluetoothState(ConnectionState.CONNECTED);
                if (MainActivity.isRunning()) {
                    sendBroadcast(new Intent("com.meldevex.carautobt.bt.connected"));
                }
            } else if ("BT_DISCONNECTED".equals(intent.getAction())) {
                handleDisconnected();
            } else if ("BT_RELOAD".equals(intent.getAction())) {
                log.debug("Reloading BT...");
                // RELOADING lasts until the BT_POWER_ON alarm fires 1000 ms later. That alarm
                // cancels any pending shutdown and runs handlePowerOn, which enables the adapter
                // and can start a new scan chain.
                AppState.setBluetoothState(ConnectionState.RELOADING);
                if (adapter.isEnabled()) {
                    adapter.disable();
                }
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, 1000 + currentTime,
                        buildActionIntent("BT_POWER_ON"));
            }
        } catch (Exception e) {
            log.debug("Exception: ", e);
        }

        // Do not restart the service if it gets killed
        return START_NOT_STICKY;
    }
}
