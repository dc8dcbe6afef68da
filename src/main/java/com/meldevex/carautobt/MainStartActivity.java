/*
 * Decides how the app starts: onCreate starts a pro-unlock check off the UI thread, and
 * onActivityResult reads an unlock response under request code 55. An unlocked response launches
 * the app at once; otherwise ad consent is requested, and launchApp runs only once a consent
 * status is stored or chosen in the dialog. launchApp records the pro flag, opens MainActivity,
 * may power on Bluetooth, and finishes this activity. The ads-free button sends the user to the
 * store page and relies on onResume to repeat the unlock check.
 */
package com.meldevex.carautobt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.consent.Defaults;
import com.meldevex.carautobt.services.BluetoothService;
import com.meldevex.carautobt.unlock.ProUnlock;

import org.apache.log4j.Logger;

public class MainStartActivity extends Activity {
    private static final Logger LOG = Logger.getLogger(MainStartActivity.class);
    /**
     * Kept so the Runnable built in onCreate can hand this activity to ProUnlock.
     */
    Activity activity;
    /**
     * Result of the last unlock response; reset in every onActivityResult and passed to launchApp
     * from each consent path.
     */
    boolean unlocked=false;
    /**
     * Set only by the ads-free button, so onResume runs one extra unlock check after the user
     * returns from the store page.
     */
    private boolean adsFree=false;


    private void launchApp(Boolean isProUnlocked) {

        CarAutoUtils.trackEvent(isProUnlocked ? "startProVersion": "startFreeVersion", this.getBaseContext());

        ProUnlock.setProUnlocked(this, isProUnlocked);
        Intent carauto = new Intent(this.getBaseContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the task instead of
        // stacking a second copy.
        carauto.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(carauto);

        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(this);
        Integer systemAutoBluetoothEventValue;
        // The auto-event preference is stored as a string, so it is parsed to an int; when absent
        // it reads "0", which never powers on Bluetooth.
        String systemAutoBluetoothEventValueStr = shPref.getString("bluetooth_auto_event", "0");
        systemAutoBluetoothEventValue = Integer.parseInt(systemAutoBluetoothEventValueStr);

        boolean systemAutoBluetoothPowerOnValue = shPref.getBoolean("power_on_bluetooth", Defaults.DEFAULT_POWER_ON_BLUETOOTH );

        // Power on Bluetooth on start
        if ((systemAutoBluetoothEventValue == 2 || systemAutoBluetoothEventValue == 3) && systemAutoBluetoothPowerOnValue &&
                (AppState.getBluetoothState() == BluetoothService.ConnectionState.OFF ||
                AppState.getBluetoothState() == BluetoothService.ConnectionState.SHUTTING_DOWN)){
            // Reached only when the event value is 2 or 3, power_on_bluetooth is true and
            // Bluetooth is OFF or SHUTTING_DOWN; for example value "2", power-on true and state
            // OFF sends BT_POWER_ON, while value "1" or an ON state skips it.
            Intent bluetoothService = new Intent(this.getBaseContext(), BluetoothService.class );
            bluetoothService.setAction("BT_POWER_ON");
            this.getBaseContext().startService(bluetoothService);
        }
        // Finishing removes this start screen, so backing out of MainActivity does not land on it
        // again.
        this.finish();
    }

    /**
     * A stored ad choice launches straight away, and UNKNOWN shows the dialog. On failure the app
     * launches with non-personalized ads.
     */
    private void requestConsent() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        String[] publisherIds = AppState.getPublisherIds();
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (consentStatus == ConsentStatus.NON_PERSONALIZED || consentStatus==ConsentStatus.PERSONALIZED) {
                    // We have user consent
                    AppState.setConsentStatus(consentStatus);
                    launchApp(unlocked);
                }
                else
                    if (consentStatus == ConsentStatus.UNKNOWN) {
                        // No consent given yet
                        showConsentDialog();
                    }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                MainStartActivity.LOG.debug("Failed To Update Consent Info");
                // The fallback is kept in AppState only; the consent SDK's stored status is left
                // unchanged.
                AppState.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                launchApp(unlocked);
            }
        });
    }

    public void showConsentDialog() {
        try {
            final Dialog dialog;
            dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_consensus);
            dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            // Back presses and outside taps cannot close it; only its buttons dismiss it.
            dialog.setCancelable(false);

            TextView statusText = (TextView) dialog.findViewById(R.id.dialogStatusText);
            statusText.setVisibility(View.GONE);

            TextView privacyText = (TextView) dialog.findViewById(R.id.dialogLinkText);
            //makes link Clickable!
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());

            //Consent Form Buttons
            Button personalized = (Button) dialog.findViewById(R.id.btnPersonalized);
            personalized.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CarAutoUtils.trackEvent("onPersonalizedAdsClick", getBaseContext());
                    // Written both to the consent SDK, so later starts find a stored choice, and
                    // to AppState for this run.
                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                    AppState.setConsentStatus(ConsentStatus.PERSONALIZED);
                    dialog.dismiss();
                    launchApp(unlocked);
                }
            });

            Button nonPersonalized = (Button) dialog.findViewById(R.id.btnNotPersonalized);
            nonPersonalized.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CarAutoUtils.trackEvent("onNonPersonalizedAdsClick", getBaseContext());
                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    AppState.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    dialog.dismiss();
                    launchApp(unlocked);
                }
            });

            Button adsfree = (Button) dialog.findViewById(R.id.btnAdsFree);
            adsfree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the unlock status is checked again in onResume
                    adsFree = true;
                    CarAutoUtils.trackEvent("onAdsFreeClick", getBaseContext());
                    // The dialog closes without launching the app; the adsFree flag makes onResume
                    // check the unlock state when the user comes back.
                    CarAutoUtils.openMarketPage(getApplicationContext());
                    dialog.dismiss();
                }
            });

            Button noThanks = (Button) dialog.findViewById(R.id.btnNoThankYou);
            noThanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // leave the status unknown so the dialog is shown again on next start
                    CarAutoUtils.trackEvent("onNoThankYouClick", getBaseContext());
                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.UNKNOWN);
                    dialog.dismiss();
                    // Finishes without calling launchApp, so the app does not open on this start.
                    finish();
                }
            });
            dialog.show();
        }
        catch (Exception e) {
            // A failure while building the dialog is only logged, which leaves this screen open
            // with nothing launched.
            LOG.debug("Exception: ", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Reset first so a cancelled or unrelated result never carries over an earlier unlock.
        unlocked=false;

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 55)
            {
                String unlockCheckCodeReturned=new String();
                Bundle extras = intent.getExtras();
                if (extras !=null) {
                    unlockCheckCodeReturned = extras.getString("carautobt.unlock.response.code");
                }

                // Only a response string equal to ProUnlock.getCheckCode() counts; missing extras,
                // a null string, another request code or a non-OK result all leave unlocked false.
                if (unlockCheckCodeReturned!=null && unlockCheckCodeReturned.compareTo(ProUnlock.getCheckCode()) == 0) {
                    unlocked=true;
                }
            }
        }

        // An unlocked user skips the consent request entirely.
        if (unlocked) {
            launchApp(unlocked);
        } else {
            requestConsent();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake);
        activity = this;


        Runnable startUnlockCheck = new Runnable() {
            @Override
            public void run() {
                // Now check for Unlock
                ProUnlock.startUnlockCheckMode(activity, true);
            }
        };

        // Started off the UI thread; onCreate itself shows nothing but the placeholder layout.
        CarAutoUtils.runInThread(startUnlockCheck);

    }

    @Override
    protected void onResume() {
        if (adsFree) {
            // Cleared before the check so it runs once per ads-free click, not on every resume.
            adsFree=false;
            ProUnlock.startUnlockCheck(activity);
        }
        super.onResume();
    }
}
