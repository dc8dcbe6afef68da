/*
 * Launch gate that settles the pro-unlock state and ad consent before opening the main activity.
 * onCreate hands an unlock check to a runnable. onActivityResult's request 55 stores the unlock
 * flag, then either proceeds or asks the consent SDK for the user's status. A known status is
 * saved and leads on, while UNKNOWN shows a non-cancelable dialog with personalized,
 * non-personalized, ads-free and decline choices. proceedToApp opens the main activity only when
 * the permission check passes.
 */
package com.meldevex.carautobt.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.meldevex.carautobt.R;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.unlock.ProUnlock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartActivity extends Activity {

    private static final Logger log = LoggerFactory.getLogger(StartActivity.class);

    /**
     * Set by the ads-free button so that onResume, when the user comes back to this activity, runs
     * one unlock check and clears the flag.
     */
    private boolean adsFreeSelected = false;

    /**
     * Same object as this, kept in a field for use inside the Runnable and onResume.
     */
    Activity activity;

    private void requestConsent() {
        // Test devices are registered before the update request so the consent SDK treats them as
        // test devices during it.
        if (AppState.isTestMode()) {
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("YOUR_TEST_DEVICE_ID_1");
            ConsentInformation.getInstance(getApplicationContext()).addTestDevice("YOUR_TEST_DEVICE_ID_2");
        }

        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());

        // Every outcome except UNKNOWN, a failure included, saves a status and proceeds, and
        // UNKNOWN defers to the dialog.
        consentInformation.requestConsentInfoUpdate(AppState.getPublisherIds(), new ConsentInfoUpdateListener() {
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                log.error("Failed To Update Consent Info. " + "Using non personalized advertizes");
                // On failure the app falls back to non-personalized ads instead of blocking
                // startup.
                AppState.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                proceedToApp();
            }

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                if (consentStatus == ConsentStatus.PERSONALIZED || consentStatus == ConsentStatus.NON_PERSONALIZED) {
                    AppState.setConsentStatus(consentStatus);
                    proceedToApp();
                } else if (consentStatus == ConsentStatus.UNKNOWN) {
                    // The dialog buttons call proceedToApp themselves, so nothing else happens
                    // here.
                    showConsentDialog();
                }
            }
        });
    }

    private void proceedToApp() {
        // If the check returns false, the main activity is not opened here and this activity stays
        // open.
        if (CarAutoUtils.checkPermissions(this, 3, null, true)) {
            CarAutoUtils.startMainActivity(getBaseContext());
            finish();
        }
    }

    public void showConsentDialog() {
        try {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_consensus);
            // The width is 85% of the screen using integer math. For example, 1080 px / 100 = 10,
            // times 85 = 850 px instead of 918.
            dialog.getWindow().setLayout((CarAutoUtils.getScreenWidth(this)/100)*85, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Back and outside touches can't dismiss the dialog, so the user has to pick one of
            // the four buttons.
            dialog.setCancelable(false);

            final TextView statusText = dialog.findViewById(R.id.dialogStatusText);
            TextView linkText = dialog.findViewById(R.id.dialogLinkText);
            statusText.setVisibility(View.GONE);
            linkText.setMovementMethod(LinkMovementMethod.getInstance());

            Button btnPersonalized = dialog.findViewById(R.id.btnPersonalized);
            btnPersonalized.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CarAutoUtils.trackEvent("onPersonalizedAdsClick", getBaseContext());
                    // The choice is recorded both in the consent SDK and in AppState before the
                    // gate proceeds.
                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.PERSONALIZED);
                    AppState.setConsentStatus(ConsentStatus.PERSONALIZED);
                    dialog.dismiss();
                    proceedToApp();
                }
            });

            Button btnNotPersonalized = dialog.findViewById(R.id.btnNotPersonalized);
            btnNotPersonalized.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CarAutoUtils.trackEvent("onNonPersonalizedAdsClick", getBaseContext());
                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    AppState.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    dialog.dismiss();
                    proceedToApp();
                }
            });

            Button btnAdsFree = dialog.findViewById(R.id.btnAdsFree);
            btnAdsFree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    adsFreeSelected = true;
                    CarAutoUtils.trackEvent("onAdsFreeClick", getBaseContext());

                    // If the ads-free app can't be opened, the dialog stays up so the user can
                    // choose again. adsFreeSelected stays true either way.
                    if (CarAutoUtils.openAdsFreeApp(getApplicationContext())) {
                        dialog.dismiss();
                    }
                }
            });

            Button btnNoThankYou = dialog.findViewById(R.id.btnNoThankYou);
            btnNoThankYou.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CarAutoUtils.trackEvent("onNoThankYouClick", getBaseContext());
                    // Declining resets the SDK status to UNKNOWN and closes this activity without
                    // opening the main activity.
                    ConsentInformation.getInstance(getApplicationContext()).setConsentStatus(ConsentStatus.UNKNOWN);
                    dialog.dismiss();
                    finish();
                }
            });

            dialog.show();

        } catch (Exception e) {
            log.debug("Exception: ", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 55 carries the unlock response. The license is unlocked only for RESULT_OK with
        // a code equal to ProUnlock.getCheckCode(), and every other case locks it. Unlocked
        // skips consent.
        if (requestCode == 55) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String key = extras.getString("carautobt.unlock.response.code");
                    if (key != null && key.compareTo(ProUnlock.getCheckCode()) == 0) {
                        ProUnlock.setProUnlocked(this, true);
                    } else {
                        ProUnlock.setProUnlocked(this, false);
                    }
                } else {
                    ProUnlock.setProUnlocked(this, false);
                }
            } else {
                ProUnlock.setProUnlocked(this, false);
            }

            if (ProUnlock.isProUnlocked(this)) {
                proceedToApp();
            } else {
                requestConsent();
            }
        } else if (requestCode == 18) {
            // Any result for request 18 opens the main activity, whatever its result code.
            CarAutoUtils.startMainActivity(getBaseContext());
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fake);
        // The field is set before the Runnable is created, because the Runnable reads it.
        activity = this;
        CarAutoUtils.runInThread(new Runnable() {
            @Override
            public void run() {
                ProUnlock.startUnlockCheckMode(activity, true);
            }
        });
    }

    @Override
    protected void onResume() {
        // The flag is cleared before the check so that a later resume doesn't start a second check
        // for the same tap.
        if (adsFreeSelected) {
            adsFreeSelected = false;
            ProUnlock.startUnlockCheck(activity);
        }
        super.onResume();
    }
}
