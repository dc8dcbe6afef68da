/*
 * Robolectric tests of the settings screens and the flows they start: unlock-gated choices,
 * Bluetooth options, database backup and restore, log mailing, permission requests and the
 * alternative start activity. Preferences are driven by calling their change or click listeners
 * directly, so a returned boolean is the accept-or-refuse decision and no UI click is needed.
 * ProUnlock.setProUnlocked moves a test from the locked branch to the unlocked one partway
 * through.
 */
package com.meldevex.carautobt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;

import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.services.BluetoothService;
import com.meldevex.carautobt.store.TripDao;
import com.meldevex.carautobt.store.TripDatabase;
import com.meldevex.carautobt.ui.MySettingsActivity;
import com.meldevex.carautobt.ui.PermissionsActivity;
import com.meldevex.carautobt.ui.StartActivity;
import com.meldevex.carautobt.unlock.ProUnlock;

import androidx.preference.PreferenceFragmentCompat;

import org.apache.log4j.Logger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Creates AppState's data directory first, so code that writes under it finds the
        // directory present.
        new File(AppState.getDataDir()).mkdirs();
    }

    private SettingsActivity openSettings() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean choose(SettingsActivity activity, String key, String value) {
        Preference preference = activity.findPreference(key);
        // Returns the listener's verdict; calling it directly stores nothing by itself, so any
        // stored change comes from the listener.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void lockedThemeIsRefusedWithoutTheUnlockAndAcceptedWithIt() {
        SettingsActivity locked = openSettings();
        // Locked, theme 3 is refused, the stored theme stays 0 and the unlock dialog is shown;
        // shortcut_pages 2 is refused too.
        assertFalse(choose(locked, "theme", "3"));
        assertEquals("0", ((ListPreference) locked.findPreference("theme")).getValue());
        assertEquals(app.getString(R.string.unlock_alert_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(choose(locked, "shortcut_pages", "2"));

        ProUnlock.setProUnlocked(app, true);
        SettingsActivity unlocked = openSettings();
        // After the unlock a fresh screen accepts theme 5; in that screen speed_unit shows mph and
        // max_speed is disabled.
        assertTrue(choose(unlocked, "theme", "5"));
        assertEquals("mph", ((ListPreference) unlocked.findPreference("speed_unit")).getEntry().toString());
        assertFalse(unlocked.findPreference("max_speed").isEnabled());
    }

    @Test
    public void noAutomaticBluetoothDisablesItsOptions() {
        SettingsActivity activity = openSettings();
        // Value 0 disables power_on_bluetooth and 1 enables it again, so the listener updates the
        // dependent option on every change.
        choose(activity, "bluetooth_auto_event", "0");
        assertFalse(activity.findPreference("power_on_bluetooth").isEnabled());
        choose(activity, "bluetooth_auto_event", "1");
        assertTrue(activity.findPreference("power_on_bluetooth").isEnabled());
    }

    @Test
    public void reopenedBluetoothListDropsAnUnpairedDevice() throws Exception {
        // BluetoothService keeps a private static adapter; reflection puts the shadowed default
        // adapter there, so the service and the test see the same bonded devices.
        java.lang.reflect.Field adapter = BluetoothService.class.getDeclaredField("adapter");
        adapter.setAccessible(true);
        adapter.set(null, BluetoothAdapter.getDefaultAdapter());
        ShadowBluetoothAdapter bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter());
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // Two devices are bonded at first; one is unbonded before the screen is opened again.
        bluetooth.setBondedDevices(new HashSet<>(List.of(car, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"))));
        SettingsActivity activity = openSettings();
        Preference screen = activity.findPreference("bt_screen");
        // Opening the Bluetooth screen builds the paired-device list from the devices bonded at
        // that moment.
        screen.getOnPreferenceClickListener().onPreferenceClick(screen);

        bluetooth.setBondedDevices(new HashSet<>(List.of(car)));
        screen.getOnPreferenceClickListener().onPreferenceClick(screen);
        CharSequence[] addresses = ((ListPreference) activity.findPreference("bluetooth_paired_device")).getEntryValues();
        // After reopening, only the remaining device is offered, after a leading empty value.
        assertEquals(List.of("", "00:11:22:33:44:55"), List.of(addresses));
    }

    @Test
    public void backupThenResetThenRestoreBringsATripBack() throws Exception {
        TripDao trips = new TripDao(app);
        trips.open();
        // One trip keyed by its start-time string with distance 1234; the other arguments only
        // fill the row.
        trips.insertTrip("1700000000000", 1234, "A", "B", 5f, 60000, 45, 9, 45.01, 9, 0, 0);
        trips.close();

        // Backup needs external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TripDatabase database = new TripDatabase(app);
        database.backup();
        // After deletion no trips remain, which the empty group list confirms before the restore.
        database.deleteDatabase();
        trips.open();
        assertTrue(trips.groupTrips(TripDao.SortOrder.DATE).getTitles().isEmpty());
        trips.close();

        // restore reports success, and the trip comes back with its distance of 1234.
        assertTrue(database.restore());
        trips.open();
        assertEquals(1234, (int) trips.getTrip("1700000000000").getDistance());
        trips.close();
    }

    @Test
    public void sendLogsZipsTheLogAndOpensAnEmail() throws Exception {
        // Logging is switched on and one line is written, so a log file exists to be zipped.
        CarAutoUtils.configureLogging(true);
        Logger.getLogger(SettingsActivityTest.class).debug("a line for the report");
        SettingsActivity activity = openSettings();

        Preference sendLogs = activity.findPreference("send_logs");
        sendLogs.getOnPreferenceClickListener().onPreferenceClick(sendLogs);
        // The click first asks for WRITE_EXTERNAL_STORAGE. The grant is then both recorded in the
        // shadow and delivered with request code 1, as the system would do after its dialog.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent mail = shadowOf(activity).getNextStartedActivity();
        // The mail is an ACTION_SEND whose selector is ACTION_SENDTO. Its stream extra points to a
        // zip whose entry names are collected to find the log file.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Intent.ACTION_SENDTO, mail.getSelector().getAction());
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) entries.add(entry.getName());
        }
        assertTrue(entries.toString(), entries.contains(AppState.getLogFileName()));
    }

    @Test
    public void permissionsScreenReturnsOkWithTheActionOnceGranted() {
        // Type 1 and action 2 go in, and the action must come back unchanged in the result.
        Intent ask = new Intent(app, PermissionsActivity.class)
                .putExtra("com.meldevex.carautobt.extra.permission.type", 1)
                .putExtra("com.meldevex.carautobt.extra.permission.action", 2);
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        activity.onConfirmClick(null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // Granting returns RESULT_OK with the same action extra and finishes the screen.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("com.meldevex.carautobt.extra.permission.action", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherStartReachesTheMainScreenAfterRefusalConsentAndPermission() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult check = null;
        // The unlock check is started for a result and may appear only after setup returns, so
        // this polls up to 100 × 20 ms.
        for (int i = 0; i < 100 && check == null; i++) {
            check = shadow.getNextStartedActivityForResult();
            if (check == null) Thread.sleep(20);
        }
        // A canceled result stands for a refused unlock and leads to the consent dialog.
        shadow.receiveResult(check.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.btnNotPersonalized).performClick();
        // After non-personalized consent, the permission screen is started with request code 18.
        ShadowActivity.IntentForResult permission = shadow.getNextStartedActivityForResult();
        assertEquals(18, permission.requestCode);
        assertEquals(PermissionsActivity.class.getName(), permission.intent.getComponent().getClassName());

        // An OK result from it starts MainActivity, which is read from the application's shadow,
        // and the start activity finishes.
        shadow.receiveResult(permission.intent, Activity.RESULT_OK, new Intent());
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mySettingsChangeWhatTheAppReads() {
        MySettingsActivity activity = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        PreferenceFragmentCompat fragment =
                (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
        ((androidx.preference.ListPreference) fragment.findPreference("speed_unit")).setValue("1");
        assertFalse(CarAutoUtils.getSpeedUnitSettings(app).isMetric());
    }

    @Test
    public void otherSettingsAskLocationBeforeCheckingGpsAndKeepAutoBackupPro() {
        com.meldevex.carautobt.ui.SettingsActivity activity =
                Robolectric.buildActivity(com.meldevex.carautobt.ui.SettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Preference gps = activity.findPreference("check_gps");
        // Turning check_gps on is refused at first; the permission screen is started instead, with
        // request code 18 and permission type 3.
        assertFalse(gps.getOnPreferenceChangeListener().onPreferenceChange(gps, true));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(18, asked.requestCode);
        assertEquals(3, asked.intent.getIntExtra("com.meldevex.carautobt.extra.permission.type", 0));

        Preference backup = activity.findPreference("auto_backup_db");
        // The same auto_backup_db listener refuses before the unlock and accepts right after it,
        // so it checks the unlock on every call.
        assertFalse(backup.getOnPreferenceChangeListener().onPreferenceChange(backup, true));
        ProUnlock.setProUnlocked(app, true);
        assertTrue(backup.getOnPreferenceChangeListener().onPreferenceChange(backup, true));
    }
}
