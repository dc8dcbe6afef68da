/*
 * Reacts to power, Bluetooth ACL and dock broadcasts by opening or closing the UI and passing
 * events on to BluetoothService. Power events are handed to CarAutoUtils by action name. Connect
 * and disconnect events from the chosen paired device start BluetoothService directly with
 * BT_CONNECTED or BT_DISCONNECTED. The UI is closed through an app-wide exit broadcast and opened
 * only when MainActivity reports it is not running. Dock events are acted on only while the
 * dock_action preference is on.
 */
package com.meldevex.carautobt.receivers;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.meldevex.carautobt.MainActivity;
import com.meldevex.carautobt.MainStartActivity;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.consent.Defaults;
import com.meldevex.carautobt.services.BluetoothService;

import org.apache.log4j.Logger;

public class CarAutoIntentReceiver extends BroadcastReceiver {
    private static final Logger log = Logger.getLogger(CarAutoIntentReceiver.class);

    /**
     * Opens MainStartActivity from the receiver. NEW_TASK is required when starting an activity
     * from a non-activity context, and CLEAR_TOP drops any activities stacked above an existing
     * instance.
     */
    private void startUi(Context context) {
        log.debug("Starting UI...");
        Intent startIntent  = new Intent(context, MainStartActivity.class);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(startIntent);
    }
    @Override
    public void onReceive(final Context context, Intent intent) {
        log.debug("OnReceive: " + intent.getAction());
        // Preferences are read again on every broadcast, so a changed setting applies to the next
        // event.
        SharedPreferences preferences   = PreferenceManager.getDefaultSharedPreferences(context);

        // Variables read from configurable preferences
        String selectedBtMacAddress     = preferences.getString("bluetooth_paired_device", "");
        // A non-numeric stored value throws NumberFormatException here, before any action is
        // handled.
        Integer automaticMode           = Integer.parseInt(preferences.getString("bluetooth_auto_event", "0"));
        boolean gpsCheckEnabled         = preferences.getBoolean("check_gps", Defaults.DEFAULT_CHECK_GPS);

        // Retrieve the device of the connection event
        BluetoothDevice device          = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // Built up front but only sent by the two ACL branches, which set its action and start
        // BluetoothService directly. The power branches go through CarAutoUtils instead.
        Intent btIntent                 = new Intent(context, BluetoothService.class);

        // Power outlet connected
        if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())) {
            log.debug("Power connected");
            Toast.makeText(
                    context,
                    "POWER CONNECTED",
                    Toast.LENGTH_SHORT).show();
            boolean powerOnBluetooth = preferences.getBoolean("power_on_bluetooth", Defaults.DEFAULT_POWER_ON_BLUETOOTH);

            // The same string is an action that BluetoothService's onStartCommand handles by
            // cancelling pending shutdown and GPS-stop alarms.
            CarAutoUtils.startBluetoothService("POWER_CONNECTED", context);
        }

        // Power outlet disconnected
        else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            log.debug("Power disconnected");
            Toast.makeText(
                    context,
                    "POWER DISCONNECTED",
                    Toast.LENGTH_SHORT).show();

            // Close the UI if running, otherwise notify the bluetooth service
            if (MainActivity.isRunning()) {
                log.debug("Sending exit event to UI");
                context.sendBroadcast(new Intent("com.meldevex.carautobt.app.exit"));
                // Returning here means POWER_DISCONNECTED is not passed on while the UI is open,
                // so this event schedules no delayed GPS stop or Bluetooth shutdown.
                return;
            }
            CarAutoUtils.startBluetoothService("POWER_DISCONNECTED", context);
        }

        // Bluetooth connected from paired device
        else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            // Discard BT connection events from non paired device
            if (selectedBtMacAddress.compareToIgnoreCase(device.getAddress()) != 0) return;

            // The filter above matches addresses case-insensitively. With no paired device chosen
            // the stored value is empty, which never equals a device address, so every ACL event
            // is dropped.
            log.debug(String.format("Connected to %s - %s", device.getName(), device.getAddress()));
            // The UI is started before the service hears of the connection. BT_CONNECTED then
            // cancels any pending scan alarm and marks the state CONNECTED.
            if (!MainActivity.isRunning()) {
                startUi(context);
            }

            btIntent.setAction("BT_CONNECTED");
            context.startService(btIntent);
        }

        // Bluetooth disconnected from paired device
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            // Discard BT connection events from non paired device
            if (selectedBtMacAddress.compareToIgnoreCase(device.getAddress()) != 0) return;

            log.debug(String.format("Disconnected from %s - %s", device.getName(), device.getAddress()));
            if (MainActivity.isRunning()) {
                log.debug("Sending exit event to UI");
                context.sendBroadcast(new Intent("com.meldevex.carautobt.app.exit"));
            }
            // Unlike a power disconnect, the service is told even when the UI was open, so its
            // state moves to DISCONNECTED or OFF.
            btIntent.setAction("BT_DISCONNECTED");
            context.startService(btIntent);
        }

        // Start or close the UI when the device is docked or undocked
        else if (Intent.ACTION_DOCK_EVENT.equals(intent.getAction())
                && preferences.getBoolean("dock_action", Defaults.DEFAULT_DOCK_ACTION)) {
            // -1 is the fallback when the extra is absent. It, and every dock state other than
            // undocked or car dock, matches no case and does nothing.
            int dockState = intent.getIntExtra(Intent.EXTRA_DOCK_STATE, -1);

            switch (dockState) {
                case Intent.EXTRA_DOCK_STATE_UNDOCKED:
                    log.debug("Diconnected from dock");
                    if (!MainActivity.isRunning()) {
                        return;
                    } else {
                        log.debug("Sending exit event to UI");
                        context.sendBroadcast(new Intent("com.meldevex.carautobt.app.exit"));
                    }
                    break;
                case Intent.EXTRA_DOCK_STATE_CAR:
                    log.debug("Connected to dock");
                    if (!MainActivity.isRunning()) {
                        startUi(context);
                    }
                    break;
            }
        }
    }
}
