/*
 * Drives the car event receivers and services through Robolectric and checks their effects on
 * shared AppState, the shadow Bluetooth adapter, scheduled alarms and started components.
 * Preferences are written with commit() before each action, so the code under test reads the new
 * values at once. Each BluetoothService command runs on a freshly built service, followed by an
 * idle of the main looper. State therefore carries between commands only through AppState,
 * preferences and alarms. RegisterService tests also check that its power receiver is registered
 * once and hands power events to BluetoothService.
 */
package com.meldevex.carautobt.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.meldevex.carautobt.MainStartActivity;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.services.BluetoothService;
import com.meldevex.carautobt.services.BluetoothService.ConnectionState;
import com.meldevex.carautobt.services.RegisterService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CarEventsTest {
    /**
     * The address stored as the paired device; the receiver tests also use a different address to
     * show that other devices are ignored.
     */
    private static final String CAR = "00:11:22:33:44:55";
    private Application app;
    private SharedPreferences prefs;
    private AlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        AppState.setBluetoothState(ConnectionState.OFF);
        AppState.setScanAttempt(1);
        BluetoothAdapter.getDefaultAdapter().disable();
        // The service keeps the adapter of its process; each test here is a new process.
        java.lang.reflect.Field adapter = BluetoothService.class.getDeclaredField("adapter");
        adapter.setAccessible(true);
        // Passing null as the target sets the static field, pointing the service at this test's
        // default adapter.
        adapter.set(null, BluetoothAdapter.getDefaultAdapter());
    }

    /**
     * Builds BluetoothService with the given action and runs one start command. It then idles the
     * main looper so that work posted by the command finishes before the caller asserts.
     */
    private void bluetooth(String action) {
        Intent intent = new Intent(app, BluetoothService.class).setAction(action);
        Robolectric.buildService(BluetoothService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Maps each scheduled alarm to the action of the intent saved in its PendingIntent, so tests
     * can check for "BT_SCAN", "BT_SHUTDOWN" or "KEEP_ALIVE" by name.
     */
    private List<String> alarmActions() {
        List<String> actions = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction());
        }
        return actions;
    }

    /** The services started so far, waiting a little for those started from a background thread. */
    private List<Intent> startedServices(int atLeast) throws InterruptedException {
        List<Intent> started = new ArrayList<>();
        // Polls up to 100 times with 20 ms pauses, about 2 s at most. If the time runs out it
        // returns fewer than atLeast intents, and the caller's get(0) then fails.
        for (int i = 0; i < 100 && started.size() < atLeast; i++) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) started.add(next); else Thread.sleep(20);
        }
        return started;
    }

    @Test
    public void powerConnectedInModeOneTurnsBluetoothOnAndSchedulesAScan() {
        prefs.edit().putString("bluetooth_auto_event", "1").putBoolean("power_on_bluetooth", true)
                .putString("bluetooth_paired_device", CAR).commit();
        bluetooth("POWER_CONNECTED");

        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(ConnectionState.ON, AppState.getBluetoothState());
        assertTrue(alarmActions().contains("BT_SCAN"));
    }

    @Test
    public void scanPastItsRetriesReportsDisconnected() {
        prefs.edit().putString("bluetooth_paired_device", CAR).putString("bluetooth_retries", "2").commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bluetooth("BT_POWER_ON");
        bluetooth("BT_SCAN");
        assertEquals(ConnectionState.CONNECTING, AppState.getBluetoothState());
        bluetooth("BT_SCAN");
        assertEquals(ConnectionState.CONNECTING, AppState.getBluetoothState());
        bluetooth("BT_SCAN");
        assertEquals(ConnectionState.DISCONNECTED, AppState.getBluetoothState());
    }

    @Test
    public void powerOnCancelsAPendingShutdown() {
        prefs.edit().putString("bluetooth_auto_event", "3").putBoolean("power_off_bluetooth", true).commit();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bluetooth("POWER_DISCONNECTED");
        assertEquals(ConnectionState.SHUTTING_DOWN, AppState.getBluetoothState());
        assertTrue(alarmActions().contains("BT_SHUTDOWN"));

        bluetooth("BT_POWER_ON");
        assertTrue(!alarmActions().contains("BT_SHUTDOWN"));
        assertEquals(ConnectionState.ON, AppState.getBluetoothState());
    }

    /**
     * Builds an ACL broadcast carrying the remote device for the address, as the system sends when
     * a device links.
     */
    private static Intent acl(String action, String address) {
        Intent intent = new Intent(action);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        return intent;
    }

    @Test
    public void chosenDeviceConnectingStartsTheUiAndTellsTheService() {
        prefs.edit().putString("bluetooth_paired_device", CAR).commit();
        CarAutoIntentReceiver receiver = new CarAutoIntentReceiver();

        receiver.onReceive(app, acl(BluetoothDevice.ACTION_ACL_CONNECTED, "66:77:88:99:AA:BB"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());

        receiver.onReceive(app, acl(BluetoothDevice.ACTION_ACL_CONNECTED, CAR));
        assertEquals(MainStartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("BT_CONNECTED", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void carDockStartsTheUiOnlyWithDockAction() {
        CarAutoIntentReceiver receiver = new CarAutoIntentReceiver();
        Intent dock = new Intent(Intent.ACTION_DOCK_EVENT).putExtra(Intent.EXTRA_DOCK_STATE, Intent.EXTRA_DOCK_STATE_CAR);
        receiver.onReceive(app, dock);
        assertNull(shadowOf(app).getNextStartedActivity());

        prefs.edit().putBoolean("dock_action", true).commit();
        receiver.onReceive(app, dock);
        assertEquals(MainStartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startServiceRegistersThePowerReceiverWhichHandsPowerToBluetooth() throws Exception {
        Intent start = new Intent(app, RegisterService.class).setAction("START_SERVICE");
        ServiceController<RegisterService> service = Robolectric.buildService(RegisterService.class, start).create();
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        assertTrue(alarmActions().contains("KEEP_ALIVE"));
        int registered = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof RegisterReceiver && wrapper.intentFilter.hasAction(Intent.ACTION_POWER_CONNECTED)) registered++;
        }
        assertEquals(1, registered);

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The forwarded start may come from a background thread, so this waits for it rather than
        // reading the queue once.
        List<Intent> started = startedServices(1);
        assertEquals(BluetoothService.class.getName(), started.get(0).getComponent().getClassName());
        assertEquals("POWER_CONNECTED", started.get(0).getAction());

        // STOP_SERVICE goes to the same service instance and must cancel the KEEP_ALIVE alarm.
        service.withIntent(new Intent(app, RegisterService.class).setAction("STOP_SERVICE")).startCommand(0, 3);
        assertFalse(alarmActions().contains("KEEP_ALIVE"));
    }

    @Test
    public void registerServiceClosesAMainScreenLongUnused() {
        org.robolectric.android.controller.ActivityController<com.meldevex.carautobt.MainActivity> main =
                Robolectric.buildActivity(com.meldevex.carautobt.MainActivity.class).setup().pause().stop();
        // 11 × 60 × 1000 = 660000 ms before now; both the background and the stop time are set to
        // that moment.
        long elevenMinutesAgo = System.currentTimeMillis() - 11 * 60 * 1000L;
        AppState.setBackgroundTime(elevenMinutesAgo);
        AppState.setStopTime(elevenMinutesAgo);

        Intent keepAlive = new Intent(app, RegisterService.class).setAction("KEEP_ALIVE");
        Robolectric.buildService(RegisterService.class, keepAlive).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Handling KEEP_ALIVE must finish the idle main screen; destroy then ends the activity's
        // lifecycle.
        assertTrue(main.get().isFinishing());
        main.destroy();
    }
}
