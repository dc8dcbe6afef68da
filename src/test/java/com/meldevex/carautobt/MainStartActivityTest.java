/*
 * Robolectric tests of the launcher activity's path from the unlock check, through ad consent, to
 * either the main screen or closing. setUp clears the consent status and Bluetooth state kept in
 * AppState. Each test starts the activity through startRefused and then checks what the consent
 * choice stored, what was started, and whether the activity finishes.
 */
package com.meldevex.carautobt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.services.BluetoothService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainStartActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // AppState is set through static methods, so this reset keeps one test's consent or
        // Bluetooth state from being seen by the next.
        AppState.setConsentStatus(null);
        AppState.setBluetoothState(BluetoothService.ConnectionState.OFF);
    }

    /** Starts the launcher activity with the unlock app absent, which the app takes for a refusal. */
    static MainStartActivity startRefused() throws InterruptedException {
        // checkActivities makes starting an unresolvable intent fail, which is how the unlock
        // app's absence is produced.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainStartActivity> controller =
                Robolectric.buildActivity(MainStartActivity.class, launcher).setup();
        MainStartActivity activity = controller.get();
        // Polls up to 100 times with 50 ms sleeps, about 5 s, idling the main looper each round so
        // posted callbacks run. It stops as soon as a dialog appears or the activity is finishing.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void refusedUnlockAsksConsentAndNonPersonalizedStartsMainScreen() throws Exception {
        MainStartActivity activity = startRefused();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Choosing non-personalized must store that status both in AppState and in the consent
        // library, then start MainActivity and finish.
        dialog.findViewById(R.id.btnNotPersonalized).performClick();

        assertEquals(ConsentStatus.NON_PERSONALIZED, AppState.getConsentStatus());
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineConsentUpdateStartsMainScreenWithNonPersonalizedAds() throws Exception {
        // With no active network the flow still ends on the main screen, with consent set to
        // non-personalized.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainStartActivity activity = startRefused();

        assertEquals(ConsentStatus.NON_PERSONALIZED, AppState.getConsentStatus());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noThanksLeavesConsentUnknownAndCloses() throws Exception {
        MainStartActivity activity = startRefused();
        // No thanks leaves the library status UNKNOWN and AppState unset, starts nothing, and
        // closes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNoThankYou).performClick();

        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).getConsentStatus());
        assertNull(AppState.getConsentStatus());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedConsentWithBluetoothOnStartPowersBluetoothOn() throws Exception {
        // The stored PERSONALIZED status ends up in AppState, and the saved Bluetooth preferences
        // make the start launch BluetoothService with BT_POWER_ON.
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("bluetooth_auto_event", "2").putBoolean("power_on_bluetooth", true).commit();

        startRefused();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), service.getComponent().getClassName());
        assertEquals("BT_POWER_ON", service.getAction());
        assertEquals(ConsentStatus.PERSONALIZED, AppState.getConsentStatus());
    }
}
