/*
 * Robolectric tests that start MainActivity and drive it through broadcasts, clicks and menu
 * items. They then check its views, the preferences it stores, and the intents it starts or sends.
 * Location and trip figures are written into the shared objects GPSTracker returns before the
 * matching broadcast is sent, so the activity reads them when it handles that broadcast. Some
 * tests poll with short sleeps for results that are not yet there after the main looper is idled,
 * and each poll gives up after 100 rounds.
 */
package com.meldevex.carautobt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.geo.Coordinates;
import com.meldevex.carautobt.services.GPSTracker;
import com.meldevex.carautobt.ui.main.PackageListActivity;
import com.meldevex.carautobt.unlock.ProUnlock;
import com.meldevex.carautobt.unlock.schedule.QuietHoursSchedule;
import com.meldevex.carautobt.unlock.model.GpsFix;
import com.meldevex.carautobt.unlock.model.TripData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Idling runs everything the activity posted while starting, so each test's first
        // assertion sees the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void locationBroadcastShowsSpeedDistancesAndSatellites() {
        MainActivity activity = start().get();
        // These are the shared objects GPSTracker hands out, so the values set here are what the
        // activity reads on the next broadcast.
        GpsFix fix = GPSTracker.getLocationData();
        fix.setLatitude(45.0);
        fix.setLongitude(9.0);
        fix.setSpeed(10f);
        fix.setAccuracy(4.8f);
        TripData trip = GPSTracker.getTripStats();
        trip.setTripDistance(12345f);
        trip.setOverallDistance(54321f);
        trip.setAverageSpeed(5f);

        // location.changed carries no extras; speed and distances come from the shared objects,
        // while gps.changed brings the satellite counts as extras.
        app.sendBroadcast(new Intent("com.meldevex.carautobt.location.changed"));
        Intent gps = new Intent("com.meldevex.carautobt.gps.changed");
        gps.putExtra("satellites", 12);
        gps.putExtra("satellitesInFix", 7);
        app.sendBroadcast(gps);
        shadowOf(Looper.getMainLooper()).idle();

        // 10 m/s × 3.6 = 36.0 km/h.
        assertEquals("36.0", text(activity, R.id.currentSpeedText));
        // 12345 m is 12.345 km, shown with one decimal as 12.3; 54321 m likewise gives 54.3.
        assertEquals("12.3", text(activity, R.id.currentDistanceText));
        assertEquals("54.3", text(activity, R.id.overallDistanceText));
        // The 5 m/s average × 3.6 gives 18.0.
        assertEquals("18.0", text(activity, R.id.averageSpeedText));
        // satellitesInFix comes first, then satellites, both taken from the gps.changed extras.
        assertEquals("7/12", text(activity, R.id.satsText));
        // Accuracy 4.8 shows as 4 m, with the fraction dropped.
        assertEquals("4 m", text(activity, R.id.precisionText));
    }

    @Test
    public void exitRestoresCarSettingsAndStopsTracking() throws InterruptedException {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        // Starting the screen marks it running and active, and records that the car settings were
        // changed.
        assertTrue(MainActivity.isRunning());
        assertTrue(AppState.isAutoSettingsChanged(app));
        assertTrue(MainActivity.isActive());

        Intent exit = new Intent("com.meldevex.carautobt.app.exit");
        // showDialog false skips the confirmation that exitAsksFirstUnlessToldNotTo exercises.
        exit.putExtra("showDialog", false);
        app.sendBroadcast(exit);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertFalse(AppState.isAutoSettingsChanged(app));
        boolean stopped = false;
        // Polls the started-service queue for the stop action. A service intent with another
        // action is skipped without a pause, and an empty queue waits 20 ms. With an empty queue
        // the loop gives up after about 2 s.
        for (int i = 0; i < 100 && !stopped; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) stopped = GPSTracker.stopServiceAction.equals(started.getAction());
            else Thread.sleep(20);
        }
        assertTrue("tracking was not stopped", stopped);
        // After destroy, the activity no longer reports itself running.
        controller.pause().stop().destroy();
        assertFalse(MainActivity.isRunning());
    }

    @Test
    public void appChosenInPickerIsStoredAndLaunchedFromItsSlot() {
        // Registers an installed package with one MAIN/LAUNCHER activity, so a launcher query made
        // by the picker finds it.
        PackageInfo music = new PackageInfo();
        music.packageName = "com.example.music";
        music.applicationInfo = new ApplicationInfo();
        music.applicationInfo.packageName = music.packageName;
        music.applicationInfo.name = "Music";
        shadowOf(app.getPackageManager()).installPackage(music);
        ActivityInfo launcher = new ActivityInfo();
        launcher.packageName = music.packageName;
        launcher.name = "com.example.music.Player";
        ComponentName player = new ComponentName(music.packageName, launcher.name);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, filter);

        // Emptying the list first lets the wait below tell when it has been filled again.
        AppState.setPackageList(new java.util.ArrayList<>());
        MainActivity activity = start().get();
        GridView grid = activity.findViewById(R.id.gridview);
        // Slot 0 is built straight from the grid's adapter; its first child takes the click.
        View slot = grid.getAdapter().getView(0, null, grid);
        ((android.view.ViewGroup) slot).getChildAt(0).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        // An empty slot opens the picker instead of launching anything.
        assertEquals(PackageListActivity.class.getName(), pick.getComponent().getClassName());

        // Waits up to 100 × 20 ms for the package list to fill before the picker is built from the
        // same intent.
        for (int i = 0; i < 100 && AppState.getPackageList().isEmpty(); i++) {
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        PackageListActivity picker = Robolectric.buildActivity(PackageListActivity.class, pick).setup().get();
        ListView list = picker.getListView();
        int row = -1;
        // Finds the row whose package text matches and clicks it through the ListView, as a tap
        // would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            if ("com.example.music".equals(((TextView) item.findViewById(R.id.pkgName)).getText().toString())) {
                list.performItemClick(item, i, 0);
                row = i;
                break;
            }
        }
        assertTrue("the app is not offered", row >= 0);
        // The choice is stored under shortcut_0, the key of the slot that opened the picker, and
        // the picker then closes.
        assertEquals("com.example.music", prefs().getString("shortcut_0", ""));
        assertTrue(picker.isFinishing());

        // Rebuilding slot 0 now yields a view whose click launches the stored package.
        View stored = grid.getAdapter().getView(0, null, grid);
        ((android.view.ViewGroup) stored).getChildAt(0).performClick();
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.music", launched.getComponent().getPackageName());

        // Slot 0's view is handed back as convertView for position 1, which checks that a recycled
        // view is rebound. Its click must open the picker for shortcut_1, not launch the app
        // stored for slot 0.
        View recycled = grid.getAdapter().getView(1, stored, grid);
        ((android.view.ViewGroup) recycled).getChildAt(0).performClick();
        assertEquals("shortcut_1", shadowOf(activity).getNextStartedActivity().getStringExtra("shortcut_id"));
    }

    @Test
    public void modeButtonCyclesMapMusicClockLocation() {
        MainActivity activity = start().get();
        View map = activity.findViewById(R.id.map);
        View music = activity.findViewById(R.id.musicInfo);
        View clock = activity.findViewById(R.id.clockLayout);
        View position = activity.findViewById(R.id.gpsPos);
        View mode = activity.findViewById(R.id.modeButton);
        assertEquals(View.VISIBLE, map.getVisibility());

        // Each press moves one step on from MAP: MUSIC, CLOCK, LOCATION and back to MAP. Each step
        // shows exactly one of the four views and stores its name under radio_mode.
        View[] expected = {music, clock, position, map};
        String[] names = {"MUSIC", "CLOCK", "LOCATION", "MAP"};
        for (int i = 0; i < expected.length; i++) {
            mode.performClick();
            for (View v : new View[]{map, music, clock, position}) {
                assertEquals(v == expected[i] ? View.VISIBLE : View.GONE, v.getVisibility());
            }
            assertEquals(names[i], prefs().getString("radio_mode", ""));
        }
    }

    /**
     * Sends a battery change with scale 100, so level reads as a percentage, then returns the
     * resource the battery icon was created from.
     */
    private static int battery(MainActivity activity, int level, int plugged) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra("scale", 100);
        intent.putExtra("level", level);
        intent.putExtra("plugged", plugged);
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        ImageView icon = activity.findViewById(R.id.batteryIcon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void batteryIconBands() {
        MainActivity activity = start().get();
        // Unplugged, 14 gives the red icon and 15 the black one, so 15 is the lowest level without
        // the red warning.
        assertEquals(R.drawable.icon_red_car_battery, battery(activity, 14, 0));
        assertEquals(R.drawable.icon_black_car_battery, battery(activity, 15, 0));
        // Plugged in, 14 gives blue and 100 gives green; the level where one turns into the other
        // lies between those and is not pinned here.
        assertEquals(R.drawable.icon_blue_car_battery, battery(activity, 14, 1));
        assertEquals(R.drawable.icon_green_car_battery, battery(activity, 100, 1));
    }

    @Test
    public void milesUnitsShowMphAndMiles() {
        // speed_unit 1 switches the screen to miles and mph.
        prefs().edit().putString("speed_unit", "1").commit();
        MainActivity activity = start().get();
        GPSTracker.getLocationData().setSpeed(10f);
        // 16093.44 m is exactly 10 miles at 1609.344 m each.
        GPSTracker.getTripStats().setTripDistance(16093.44f);
        activity.sendBroadcast(new Intent("com.meldevex.carautobt.location.changed"));
        shadowOf(Looper.getMainLooper()).idle();

        // 10 m/s is about 22.37 mph, yet the expected text is 22.0, while the distance keeps its
        // one decimal.
        assertEquals("22.0", text(activity, R.id.currentSpeedText));
        assertEquals("10.0", text(activity, R.id.currentDistanceText));
        assertEquals("mph", text(activity, R.id.currentSpeedUnit));
        assertEquals("mi", text(activity, R.id.currentDistanceUnit));
    }

    @Test
    public void themesAndShortcutPagesNeedTheUnlock() {
        // Both preferences are stored before either start, so the locked and unlocked runs read
        // the same choices and only the unlock differs.
        prefs().edit().putString("theme", "5").putString("shortcut_pages", "3").commit();
        MainActivity locked = start().get();
        ViewPager pager = locked.findViewById(R.id.pager);
        // Locked, the pager has 3 pages and the flux icon is hidden; after the unlock the same
        // settings give 5 pages and show it.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.GONE, locked.findViewById(R.id.fluxIcon).getVisibility());

        ProUnlock.setProUnlocked(app, true);
        MainActivity unlocked = start().get();
        pager = unlocked.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, unlocked.findViewById(R.id.fluxIcon).getVisibility());
    }

    @Test
    public void daylightRunsFromSunriseToSunset() {
        // GMT is used both for the calculator and for the Calendar, so HOUR_OF_DAY is read in the
        // same zone the times were computed in.
        QuietHoursSchedule schedule = new QuietHoursSchedule(new Coordinates(51.4779, 0.0), "GMT");
        Calendar midsummer = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Calendar.set leaves the millisecond field untouched, which cannot move the hour checks.
        midsummer.set(2026, Calendar.JUNE, 21, 12, 0, 0);
        Calendar sunrise = schedule.getStart(midsummer);
        Calendar sunset = schedule.getEnd(midsummer);
        // At about 51.5 degrees north in summer, sunrise falls in hour 3 and sunset in hour 20
        // GMT, with noon between them.
        assertEquals(3, sunrise.get(Calendar.HOUR_OF_DAY));
        assertEquals(20, sunset.get(Calendar.HOUR_OF_DAY));
        assertTrue(sunrise.before(midsummer) && sunset.after(midsummer));
    }

    @Test
    public void mediaButtonsGoToTheChosenPlayer() {
        prefs().edit().putString("media_player", "com.example.music").commit();
        MainActivity activity = start().get();
        // The next button sends a media key to the player stored under media_player.
        activity.findViewById(R.id.nextButton).performClick();

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast must be the key release (ACTION_UP) of KEYCODE_MEDIA_NEXT, addressed
        // only to that package.
        Intent release = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_BUTTON, release.getAction());
        assertEquals("com.example.music", release.getPackage());
        KeyEvent key = release.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, key.getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, key.getAction());
    }

    @Test
    public void exitAsksFirstUnlessToldNotTo() {
        MainActivity activity = start().get();
        // Without the showDialog extra, the exit asks first, so the activity keeps running until
        // the positive button is pressed.
        app.sendBroadcast(new Intent("com.meldevex.carautobt.app.exit"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuOpensTheMainVersionScreens() {
        MainActivity activity = start().get();
        // Parallel arrays: each menu item must start the screen at the same index.
        int[] items = {R.id.action_trips, R.id.action_locator, R.id.action_settings};
        Class<?>[] screens = {TripsActivity.class, LocatorActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
