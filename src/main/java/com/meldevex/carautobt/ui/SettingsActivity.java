/*
 * Builds and runs the app's settings screen: it loads six preference XML files, fills the
 * Bluetooth-device and media-player lists when their subscreens are opened, and wires click and
 * change handlers for backup, restore, reset, log sending, licensing, privacy consent and device
 * admin. Premium-only choices go through ProUnlock.isProUnlocked; when it is false the change is
 * rejected and, once prefsReady is set, an unlock dialog is shown. Actions that need a permission
 * or another activity come back through onActivityResult, keyed by request codes 55, 11 and 18.
 * onCreate must set policyManager and adminComponent before onPostCreate calls setupPreferences,
 * which reads them. The adsFreeUnlocked flag links the market buttons to onResume, which then runs
 * one new unlock check.
 */
package com.meldevex.carautobt.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.meldevex.carautobt.R;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.store.TripDatabase;
import com.meldevex.carautobt.unlock.ProUnlock;
import com.meldevex.carautobt.unlock.ZipArchiver;
import com.meldevex.carautobt.receivers.AdminReceiver;
import com.meldevex.carautobt.services.BluetoothService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the Settings Activity and it allows the users
 * to configure the application.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * Logger
     */
    private static final Logger log = LoggerFactory.getLogger(SettingsActivity.class);

    /**
     * Bluetooth devices list
     */
    Set<BluetoothDevice> bluetoothDevices;

    /**
     * This is the parent activity
     */
    Activity activity;

    /**
     * Device admin manager
     */
    private DevicePolicyManager policyManager;

    /**
     * Device admin component
     */
    private ComponentName adminComponent;

    /**
     * A flag to notify that the activity is ready and can show the dialogs
     */
    private boolean prefsReady = false;

    /**
     * A flag to notify that the license must be checked again on resume
     */
    private boolean adsFreeUnlocked = false;

    /**
     * This is the list of the available media player (names to be displayed)
     */
    CharSequence[] playerNames = {};

    /**
     * This is the list of the available media player (packages)
     */
    CharSequence[] playerPackages = {};

    /**
     * This is the list of the available devices (names to be displayed)
     */
    CharSequence[] deviceNames = {};

    /**
     * This is the list of the available devices (mac addresses)
     */
    CharSequence[] deviceAddresses = {};

    /**
     * A preference value change listener that updates the preference's summary.
     * This listener also checks if the locked features are enabled.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        // Shared by every preference passed to bindPreferenceSummary and also called directly with
        // the stored value. Returning false rejects the new value, so the stored value and the
        // summary stay as they were. For a ListPreference the summary shows the entry label
        // instead of the raw value. Example: a stored speed_unit value at entry index 2 shows the
        // third label, and a value not among the entry values gives index -1 and a null summary.
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Get the current value
            String stringValue = value.toString();

            // Non-list preferences keep this raw string as their summary.
            CharSequence preferenceCurrentValue = stringValue;

            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                // compareTo(...) == 0 here works as an equality test on the key.
                if (preference.getKey().compareTo("theme") == 0) {
                    // Index 0 is the only free theme. Any later index needs the pro unlock, so the
                    // stored value is set back to the first entry.
                    if ((index > 0) && !ProUnlock.isProUnlocked(getBaseContext())) {
                        // The feature is not enabled
                        listPreference.setValueIndex(0);
                        // prefsReady is false during the first bindPreferenceSummary calls from
                        // setupPreferences, so a locked value found at startup is reset quietly
                        // without opening a dialog.
                        if (prefsReady) showUnlockDialog();
                        // Rejecting the value leaves the summary unchanged here, even though
                        // setValueIndex(0) has already stored the first entry.
                        return false;
                    } else {
                        // This looks up speed_unit, so it needs pref_general and the other XML
                        // files already loaded. setupPreferences binds speed_unit before theme.
                        ListPreference listPreferenceSpeedUnit = (ListPreference) findPreference("speed_unit");
                        // Theme index 3 forces speed_unit to its second entry and locks the list.
                        // Any other allowed theme index enables it again. Example: choosing index
                        // 3 stores speed_unit index 1, shows entries[1] as its summary and greys
                        // the preference out until another theme is picked.
                        if (index == 3) {
                            listPreferenceSpeedUnit.setValueIndex(1);
                            listPreferenceSpeedUnit.setSummary(listPreferenceSpeedUnit.getEntries()[1]);
                            listPreferenceSpeedUnit.setEnabled(false);
                        } else {
                            listPreferenceSpeedUnit.setEnabled(true);
                        }
                        // Records that the settings changed. It is set for theme and speed_unit
                        // changes but not for shortcut_pages.
                        AppState.setSettingsApplied(true);
                    }
                } else if (preference.getKey().compareTo("shortcut_pages") == 0) {
                    // The same pro gate as theme: only entry 0 of shortcut_pages is free.
                    if ((index > 0) && !ProUnlock.isProUnlocked(getBaseContext())) {
                        // The feature is not enabled
                        listPreference.setValueIndex(0);
                        if (prefsReady) showUnlockDialog();
                        return false;
                    }
                } else if (preference.getKey().compareTo("speed_unit") == 0) {
                    // A speed unit change needs no unlock and only marks the settings as applied.
                    AppState.setSettingsApplied(true);
                }
                // Set the summary to reflect the new value.
                preferenceCurrentValue = index >= 0 ? listPreference.getEntries()[index] : null;
            }
            // Runs for every accepted value, list or not, after the branches above.
            preference.setSummary(preferenceCurrentValue);
            // Accepts the value so the framework stores it.
            return true;
        }
    };

    /**
     * Update the Ad consent
     *
     * @param forceShow True if the dialog must be shown in any case
     */
    private void updateConsent(final boolean forceShow) {
        // The consent request is asynchronous, so the listener below runs later and may run after
        // the activity has gone.
        ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
        // AppState.getPublisherIds supplies the publisher ids that the consent SDK checks.
        consentInformation.requestConsentInfoUpdate(AppState.getPublisherIds(), new ConsentInfoUpdateListener() {
            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                Toast.makeText(activity, " Failed To Update Consent Info", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // The dialog opens when the user asks for it from the privacy preference
                // (forceShow true) or when the SDK reports no choice yet. After a license check,
                // updateConsent(false) shows it only in the UNKNOWN case.
                if (forceShow || consentStatus == ConsentStatus.UNKNOWN) {
                    showConsentDialog(consentStatus);
                }
                // Only a definite choice is copied into AppState, so an UNKNOWN result never
                // overwrites a saved personalized or non-personalized status.
                if (consentStatus == ConsentStatus.NON_PERSONALIZED ||
                        consentStatus == ConsentStatus.PERSONALIZED) {
                    // Save the known consent state
                    AppState.setConsentStatus(consentStatus);
                }
            }
        });
    }

    /**
     * Show the consent dialog
     *
     * @param status  The consent status
     */
    private void showConsentDialog(final ConsentStatus status) {
        try {
            // A plain Dialog with a custom layout. Every view lookup below depends on ids in
            // dialog_consensus.
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_consensus);
            Window window = dialog.getWindow();
            // The width is 85 percent of the screen, using integer math that divides first.
            // Example: a width of 1080 gives 1080 / 100 = 10, then 10 * 85 = 850 pixels, not 918.
            window.setLayout(CarAutoUtils.getScreenWidth(this) / 100 * 85,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setCancelable(true);
            // The pro unlock is checked first, so an unlocked user sees the ads-free label
            // whatever consent status was passed in.
            String statusString = getString(R.string.status_unknown);
            if (ProUnlock.isProUnlocked(this)) {
                statusString = getString(R.string.status_ads_free);
            } else if (status == ConsentStatus.PERSONALIZED) {
                statusString = getString(R.string.status_pers);
            } else if (status == ConsentStatus.NON_PERSONALIZED) {
                statusString = getString(R.string.status_no_pers);
            }
            TextView statusView = dialog.findViewById(R.id.dialogStatusText);
            statusView.setText(String.format(getString(R.string.privacy_status), statusString));

            TextView linkTextView = dialog.findViewById(R.id.dialogLinkText);
            // LinkMovementMethod makes the links in this text view respond to taps.
            linkTextView.setMovementMethod(LinkMovementMethod.getInstance());

            Button buttonPersonalized = dialog.findViewById(R.id.btnPersonalized);
            buttonPersonalized.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CarAutoUtils.trackEvent("onPersonalizedAdsClick", getBaseContext());
                    ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
                    // User selected personalized ads.
                    consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
                    // The choice is written both to the SDK's ConsentInformation and to AppState,
                    // so both sources agree.
                    AppState.setConsentStatus(ConsentStatus.PERSONALIZED);
                    // A refresh is flagged only when the choice flips from the status shown in the
                    // dialog. Example: status NON_PERSONALIZED and a tap on personalized sets the
                    // flag, while status UNKNOWN sets nothing.
                    if (status == ConsentStatus.NON_PERSONALIZED) {
                        AppState.setAdRefreshNeeded(true);
                    }
                    dialog.dismiss();
                }
            });

            Button buttonNotPersonalized = dialog.findViewById(R.id.btnNotPersonalized);
            buttonNotPersonalized.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CarAutoUtils.trackEvent("onNonPersonalizedAdsClick", getBaseContext());
                    ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
                    // User selected non-personalized ads.
                    consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    AppState.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                    // The mirror of the personalized button: switching from PERSONALIZED to
                    // non-personalized asks for an ad refresh.
                    if (status == ConsentStatus.PERSONALIZED) {
                        AppState.setAdRefreshNeeded(true);
                    }
                    dialog.dismiss();
                }
            });

            Button buttonAdsFree = dialog.findViewById(R.id.btnAdsFree);
            buttonAdsFree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before opening the market page so that onResume runs one new unlock
                    // check when the user comes back.
                    adsFreeUnlocked = true;
                    CarAutoUtils.trackEvent("onAdsFreeClick", getBaseContext());
                    CarAutoUtils.openMarketPage(getApplicationContext());
                    dialog.dismiss();
                }
            });

            Button buttonNoThanks = dialog.findViewById(R.id.btnNoThankYou);
            // The dismiss button reuses the ads-free label text.
            buttonNoThanks.setText(R.string.privacy_ads_free);
            buttonNoThanks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // The buttons are exclusive. A free user sees the two consent buttons and the ads-free
            // button. An unlocked user sees only the dismiss button, since there is no consent to
            // choose.
            if (!ProUnlock.isProUnlocked(this)) {
                // The ads free version is not unlocked
                buttonNoThanks.setVisibility(View.GONE);
            } else {
                buttonPersonalized.setVisibility(View.GONE);
                buttonNotPersonalized.setVisibility(View.GONE);
                buttonAdsFree.setVisibility(View.GONE);
            }
            // If anything above throws, for example a missing view id, the catch below only logs
            // it and no dialog appears.
            dialog.show();
        } catch (Exception e) {
            // Failures are logged at debug level and not reported to the user.
            log.debug("Exception: ", e);
        }
    }

    /**
     * This method permits to backup user and preferences db
     */
    private void showBackupDialog() {

        // DARK_STYLE is a static field of the dialog library, so it is set again before each
        // dialog to force the light style whatever was set earlier.
        SweetAlertDialog.DARK_STYLE = false;
        Dialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.backupSettings))
                .setContentText(getString(R.string.backup_msg))
                .setConfirmText(getString(R.string.yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        CarAutoUtils.trackEvent("backupDatabase", getBaseContext());
                        TripDatabase backupManager = new TripDatabase(getBaseContext());
                        // After confirmation the dialog turns into a result screen. The cancel
                        // button is hidden, and the confirm button becomes "Ok" with no listener,
                        // so a second tap does not run the backup again.
                        Button cancelButton = sweetAlertDialog.getButton(SweetAlertDialog.BUTTON_NEGATIVE);
                        cancelButton.setVisibility(View.GONE);
                        sweetAlertDialog.setConfirmText("Ok").setConfirmClickListener(null);
                        try {
                            // An IOException from backup switches the same dialog to the error
                            // type. Any other exception is not caught here.
                            backupManager.backup();
                            // Based on the result we update the view
                            sweetAlertDialog.setTitleText(getString(R.string.completed))
                                    .setContentText(getString(R.string.backupDone))
                                    .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                        } catch (IOException e) {
                            log.debug("Exception: ", e);
                            // Based on the result we update the view
                            sweetAlertDialog.setTitleText(getString(R.string.error))
                                    .setContentText(getString(R.string.operationError))
                                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        }
                    }
                })
                .setCancelText(getString(R.string.cancel))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                });
        // The dialog can be cancelled with the back button as well as with the cancel button.
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * This is a support function to help to keep the preference value updated
     *
     * @param preference    The settings preference to be handled
     */
    private void bindPreferenceSummary(Preference preference) {
        // Attaches the shared listener and then calls it at once with the stored string,
        // defaulting to "", so the summary and any pro gate are applied before the user touches
        // anything. Example: an unset Bluetooth device preference reads "", which matches entry
        // value index 0, so its summary shows the no-device label.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        preferenceChangeListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * This is the reset function
     * It asks to reset the database
     */
    private void showResetDialog() {
        // Same two-stage dialog as backup, but the confirm step deletes the database.
        SweetAlertDialog.DARK_STYLE = false;
        Dialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.resetSettings))
                .setContentText(getString(R.string.reset_msg))
                .setConfirmText(getString(R.string.yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        CarAutoUtils.trackEvent("resetDatabase", getBaseContext());
                        TripDatabase backupManager = new TripDatabase(getBaseContext());
                        // deleteDatabase runs outside any try block, and the dialog always
                        // switches to the completed state after it returns.
                        backupManager.deleteDatabase();
                        Button cancelButton = sweetAlertDialog.getButton(SweetAlertDialog.BUTTON_NEGATIVE);
                        // Hiding cancel and clearing the confirm listener stop the reset from
                        // being confirmed again from the result screen.
                        cancelButton.setVisibility(View.GONE);
                        // Based on the result we update the view
                        sweetAlertDialog.setTitleText(getString(R.string.completed))
                                .setContentText(getString(R.string.resetDone)).setConfirmText("Ok")
                                .setConfirmClickListener(null)
                                .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);

                    }
                })
                .setCancelText(getString(R.string.cancel))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * This method permits to restore user and preferences db
     */
    private void showRestoreDialog() {
        SweetAlertDialog.DARK_STYLE = false;
        Dialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.restoreSettings))
                .setContentText(getString(R.string.restore_msg))
                .setConfirmText(getString(R.string.yes))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        CarAutoUtils.trackEvent("restoreDatabase", getBaseContext());
                        TripDatabase backupManager = new TripDatabase(getBaseContext());
                        Button cancelButton = sweetAlertDialog.getButton(SweetAlertDialog.BUTTON_NEGATIVE);
                        cancelButton.setVisibility(View.GONE);
                        // The buttons are reconfigured before restore runs, so the dialog is in
                        // its result state whether restore succeeds, returns false or throws
                        // IOException.
                        sweetAlertDialog.setConfirmText("Ok").setConfirmClickListener(null);
                        try {
                            // A false result means nothing was restored. The error text then
                            // includes the backup location, built from getDataDir() followed by
                            // getBackupFileName().
                            boolean result = backupManager.restore();
                            // Based on the result we update the view
                            if (result) {
                                // The database is restored
                                sweetAlertDialog.setTitleText(getString(R.string.completed))
                                        .setContentText(getString(R.string.restoreDone))
                                        .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
                            } else {
                                // The database is not restored
                                sweetAlertDialog.setTitleText(getString(R.string.error))
                                        .setContentText(String.format(getString(R.string.restoreError), (AppState.getDataDir() + AppState.getBackupFileName())))
                                        .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                            }
                        } catch (IOException e) {
                            log.debug("Exception: ", e);
                            // Based on the result we update the view
                            sweetAlertDialog.setTitleText(getString(R.string.error))
                                    .setContentText(getString(R.string.operationError))
                                    .changeAlertType(SweetAlertDialog.ERROR_TYPE);
                        }
                    }
                })
                .setCancelText(getString(R.string.cancel))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismissWithAnimation();
                    }
                });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * This is an email handler for the bug report with the included debugging log file
     */
    @SuppressLint("NewApi")
    private void sendLogs() {
        try {
            // The event is tracked before any file work, so it is counted even if a later step
            // throws.
            CarAutoUtils.trackEvent("sendLogs", getBaseContext());
            // Diagnostics are dumped before the file checks, so the files examined below include
            // the latest output.
            CarAutoUtils.dumpDiagnostics(this);
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            String loggerFileName;
            // All candidate files share this base path: the log itself, a rotated ".1" copy, an
            // ANR ".trace" file, and the ".zip" archive built from them.
            String suffix = (AppState.getDataDir() + AppState.getLogFileName());
            String contentType = "text/plain";
            loggerFileName = suffix;
            String zipFilename = suffix + ".zip";
            String loggerFileName1 = suffix + ".1";
            String traceFilename = suffix + ".trace"; // ANR stack trace
            // List of candidate files
            ArrayList<String> filesToSend = new ArrayList<>();
            // Only files that exist are listed. Example: if just the base log and the ".trace"
            // file exist, filesToSend has two entries.
            if (new File(loggerFileName).exists()) filesToSend.add(loggerFileName);
            if (new File(loggerFileName1).exists()) filesToSend.add(loggerFileName1);
            if (new File(traceFilename).exists()) filesToSend.add(traceFilename);
            // With no files at all the email carries no attachment and keeps the text/plain type.
            if (filesToSend.size() > 0) {
                // We have files to send, now is time to zip them
                String filesToZip[] = new String[0];
                // The array argument only sets the element type for toArray; the list itself
                // supplies the file names.
                ZipArchiver zipTask = new ZipArchiver(filesToSend.toArray(filesToZip), zipFilename);
                // The authority string has to match the FileProvider declared for the app,
                // otherwise getUriForFile throws and the catch below only logs it.
                Uri uri = FileProvider.getUriForFile(getBaseContext(),
                        "com.meldevex.carautobt.provider",
                        new File(zipFilename));
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // Grants the receiving mail app read access to the content URI of the zip.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                contentType = "application/zip";
            }
            // Pass the attachments
            sendIntent.setType(contentType);
            // Add recipient
            sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{AppState.getSupportEmail()});
            // Add subject to the email
            sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.bugReportTitle));
            // Add the body to the email
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String bodyMail = getBaseContext().getString(R.string.app_name) + " " + pInfo.versionName + "\n";
            bodyMail += "Android " + Build.VERSION.RELEASE + "\n\n";
            bodyMail += getString(R.string.bugReportComment);
            sendIntent.putExtra(Intent.EXTRA_TEXT, bodyMail);
            // The type is cleared after everything has been added, so the intent resolves through
            // the selector set below and not by MIME type.
            sendIntent.setType(null);
            // A mailto selector limits the app chooser to email clients, while the ACTION_SEND
            // intent still carries the extras and the attachment.
            Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
            selectorIntent.setData(Uri.parse("mailto:?to=" + AppState.getSupportEmail()));
            // setSelector needs the Android 4.0.3 API; the NewApi suppression on this method
            // covers it.
            sendIntent.setSelector(selectorIntent);
            startActivity(sendIntent);
            // The trace file is removed once the send activity has started, so a later report
            // includes a trace only if a new one has been written.
            CarAutoUtils.deleteFile(traceFilename);
        } catch (Exception ex) {
            // Any failure, including a missing package entry or no mail app, is logged at debug
            // and the user gets no message.
            log.debug("Exception: ", ex);
        }
    }

    /**
     * This method setup all the view controls
     */
    private void setupPreferences() {
        // The XML files are added in this order and all must be loaded before any findPreference
        // call below, since the handlers look up keys across them.
        addPreferencesFromResource(R.xml.pref_general);

        addPreferencesFromResource(R.xml.pref_music);

        addPreferencesFromResource(R.xml.pref_bluetooth);

        addPreferencesFromResource(R.xml.pref_automatic);

        addPreferencesFromResource(R.xml.pref_trip);

        addPreferencesFromResource(R.xml.pref_about);

        // Opening the Bluetooth subscreen rebuilds the device list each time, so newly paired
        // devices show up without restarting the activity.
        PreferenceScreen btScreen = (PreferenceScreen) findPreference("bt_screen");

        // Returning false from this listener lets the framework go on to open the subscreen as
        // usual.
        btScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Setup Bluetooth Paired Devices Preference
                bluetoothDevices = BluetoothService.getPairedDevices();
                // nameList and addressList are parallel: the label at each index belongs to the
                // address at the same index.
                List<CharSequence> nameList = new ArrayList<>();
                List<CharSequence> addressList = new ArrayList<>();
                // Entry 0 is the "no device" choice with value "", so an unset preference still
                // matches a valid entry.
                nameList.add(getString(R.string.no_device));
                addressList.add("");
                if (bluetoothDevices != null) {
                    for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                        nameList.add(bluetoothDevice.getName());
                        addressList.add(bluetoothDevice.getAddress());
                    }
                }
                // These arrays replace the fields deviceNames and deviceAddresses, which keep
                // their order from the paired-device set.
                deviceNames = nameList.toArray(new CharSequence[0]);
                deviceAddresses = addressList.toArray(new CharSequence[0]);
                final ListPreference devicePreference = (ListPreference) findPreference("bluetooth_paired_device");
                // The same list is built again when the device preference itself is tapped, so the
                // list dialog reflects the current pairings even if the subscreen stayed open.
                devicePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Setup Bluetooth Paired Devices Preference
                        bluetoothDevices = BluetoothService.getPairedDevices();
                        List<CharSequence> nameList = new ArrayList<>();
                        List<CharSequence> addressList = new ArrayList<>();
                        nameList.add(getString(R.string.no_device));
                        addressList.add("");
                        if (bluetoothDevices != null) {
                            for (BluetoothDevice bluetoothDevice : bluetoothDevices) {
                                nameList.add(bluetoothDevice.getName());
                                addressList.add(bluetoothDevice.getAddress());
                            }
                        }
                        deviceNames = nameList.toArray(new CharSequence[0]);
                        deviceAddresses = addressList.toArray(new CharSequence[0]);
                        devicePreference.setEntries(deviceNames);
                        devicePreference.setEntryValues(deviceAddresses);
                        bindPreferenceSummary(devicePreference);
                        // Returning false lets the ListPreference open its selection dialog with
                        // the entries just set.
                        return false;
                    }
                });
                // Entries and values are set before bindPreferenceSummary, because the summary
                // lookup searches these arrays.
                devicePreference.setEntries(deviceNames);
                devicePreference.setEntryValues(deviceAddresses);
                bindPreferenceSummary(devicePreference);
                // Returning false lets the subscreen open after the lists are filled.
                return false;
            }
        });

        PreferenceScreen musicScreen = (PreferenceScreen) findPreference("music_screen");

        musicScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Setup Player Preference
                List<CharSequence> nameList = new ArrayList<>();
                List<CharSequence> packageList = new ArrayList<>();
                // Entry 0 is the generic player with an empty package value.
                nameList.add(getString(R.string.generic_player));
                packageList.add("");
                PackageManager pm = getPackageManager();
                // Finds activities that can handle a media play-from-search intent; the focus
                // extra asks for any media item type.
                Intent mediaIntent = new Intent(android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH);
                mediaIntent.putExtra(android.provider.MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*");
                List<ResolveInfo> list = pm.queryIntentActivities(mediaIntent, 0);
                // Sorting by display name fixes the list order shown to the user.
                Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
                String fieldTitle;
                for (ResolveInfo resolveInfo : list) {
                    fieldTitle = resolveInfo.loadLabel(pm).toString();
                    // Duplicate labels are skipped, so only the first package found for a label,
                    // in sorted order, is kept in playerPackages.
                    if (!nameList.contains(fieldTitle)) {
                        nameList.add(fieldTitle);
                        packageList.add(resolveInfo.activityInfo.packageName);
                    }
                }
                playerNames = nameList.toArray(new CharSequence[0]);
                playerPackages = packageList.toArray(new CharSequence[0]);
                ListPreference playerPreference = (ListPreference) findPreference("media_player");
                playerPreference.setEntries(playerNames);
                playerPreference.setEntryValues(playerPackages);
                bindPreferenceSummary(playerPreference);
                // Returning false lets the music subscreen open after the player list is set.
                return false;
            }
        });

        Preference checkLicense = getPreferenceManager().findPreference("license_check");
        if (checkLicense != null) {
            checkLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Run the license check in background
                    CarAutoUtils.runInThread(new Runnable() {
                        public void run() {
                            // The license check runs on a background thread through
                            // CarAutoUtils.runInThread. Its result comes back through
                            // onActivityResult under request code 55.
                            ProUnlock.startUnlockCheck(activity);
                        }
                    });
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
        // Show the version type inside the app
        checkLicense.setSummary(ProUnlock.isProUnlocked(getBaseContext()) ? getBaseContext().getString(R.string.unlocked_version) : getBaseContext().getString(R.string.free_version));

        // Development Apps
        Preference devApps = getPreferenceManager().findPreference("dev_apps");
        if (devApps != null) {
            devApps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Uses CarAutoUtils.openMarketPage, the same helper as the ads-free button in
                    // the consent dialog.
                    CarAutoUtils.openMarketPage(activity);
                    return true;
                }
            });
        }

        // Rate App
        Preference rateApp = getPreferenceManager().findPreference("rate_app");
        if (rateApp != null) {
            rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // rateApp catches its own failures and shows a toast.
                    rateApp();
                    return true;
                }
            });
        }
        try {
            // The rate entry's summary shows the app name and the installed versionName, for
            // example "App v1.2".
            final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            rateApp.setSummary(getBaseContext().getString(R.string.app_name) + " v" + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
        }

        // Send Logs
        Preference sendLogs = getPreferenceManager().findPreference("send_logs");
        if (sendLogs != null) {
            sendLogs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Storage permission, send logs action
                    if (CarAutoUtils.requestPermission(activity, 1, 1, true)) {
                        // The logs are sent at once only when requestPermission returns true.
                        // Otherwise case 18 of onActivityResult calls sendLogs when the result
                        // arrives with action 1, the third argument passed here.
                        sendLogs();
                    }
                    return true;
                }
            });
        }

        // The listener below uses pref_gps, which Java lets it capture because the variable is
        // never reassigned.
        CheckBoxPreference pref_gps = (CheckBoxPreference) findPreference("check_gps");
        if (pref_gps != null) {
            pref_gps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only switching GPS on needs a permission. Switching it off is always
                    // accepted.
                    if ((boolean) newValue) {
                        // Location permission, gps action
                        if (!CarAutoUtils.requestPermission(activity, 3, 4, true)) {
                            // The checkbox stays off until permission is granted. Case 18 with
                            // action 4, the third argument above, then checks it from
                            // onActivityResult.
                            pref_gps.setChecked(false);
                            return false;
                        }
                    }
                    return true;
                }
            });
        }

        // Automatic backup is a pro feature; switching it off is always allowed.
        CheckBoxPreference pref_backup_db = (CheckBoxPreference) findPreference("auto_backup_db");
        if (pref_backup_db != null) {
            pref_backup_db.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value arrives as a boxed Boolean for a CheckBoxPreference, so the
                    // cast to boolean unboxes it.
                    if ((boolean) newValue) {
                        // We verify if the feature is available
                        if (!ProUnlock.isProUnlocked(getBaseContext())) {
                            // The feature is not enabled
                            if (prefsReady) showUnlockDialog();
                            // Unchecking here and returning false keeps the stored value off.
                            pref_backup_db.setChecked(false);
                            return false;
                        }
                    }
                    return true;
                }
            });
        }

        CheckBoxPreference autoScreen = (CheckBoxPreference) findPreference("auto_screen");
        if (autoScreen != null) {
            // The stored checkbox value is corrected to match the real device-admin state, so a
            // revoked admin shows as off when the screen opens.
            boolean checked = policyManager.isAdminActive(adminComponent);
            if (!checked) {
                // The administration feature is not enable and we disable the feature
                autoScreen.setChecked(false);
            }
            autoScreen.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Switching on starts the system device-admin request. Returning true shows
                    // the box checked right away, and case 11 of onActivityResult unchecks it if
                    // the user declines.
                    if ((boolean) newValue) {
                        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
                        startActivityForResult(intent, 11);
                    } else {
                        DevicePolicyManager manager = (DevicePolicyManager) getSystemService(
                                DEVICE_POLICY_SERVICE);
                        // Switching off drops admin rights directly, with no confirmation step.
                        manager.removeActiveAdmin(adminComponent);
                    }
                    // Both branches accept the change.
                    return true;
                }
            });
        }

        // Backup needs the pro unlock first and then storage permission. A denied unlock returns
        // false and never asks for permission.
        Preference backupDb = getPreferenceManager().findPreference("backup_db");
        if (backupDb != null) {
            backupDb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // We verify if the feature is available
                    if (!ProUnlock.isProUnlocked(getBaseContext())) {
                        // The feature is not enabled
                        if (prefsReady) showUnlockDialog();
                        return false;
                    }
                    // Storage permission, backup action
                    if (CarAutoUtils.requestPermission(activity, 1, 2, true)) {
                        // If the permission is still pending, case 18 of onActivityResult opens
                        // the dialog with action 2.
                        showBackupDialog();
                    }
                    return true;
                }
            });
        }

        Preference restoreDb = getPreferenceManager().findPreference("restore_db");
        if (restoreDb != null) {
            restoreDb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // We verify if the feature is available
                    if (!ProUnlock.isProUnlocked(getBaseContext())) {
                        // The feature is not enabled
                        if (prefsReady) showUnlockDialog();
                        return false;
                    }
                    // Storage permission, restore action
                    if (CarAutoUtils.requestPermission(activity, 1, 3, true)) {
                        // Restore follows the same order as backup, with action 3 when the
                        // permission result arrives later.
                        showRestoreDialog();
                    }
                    return true;
                }
            });
        }

        Preference resetDb = getPreferenceManager().findPreference("reset_db");
        if (resetDb != null) {
            resetDb.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reset has no pro check or permission request before its confirmation dialog.
                    showResetDialog();
                    return true;
                }
            });
        }

        // Privacy settings
        Preference modifyPrivacy = getPreferenceManager().findPreference("modify_privacy");
        if (modifyPrivacy != null) {
            modifyPrivacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Forces the consent dialog to show whatever the current status is.
                    updateConsent(true);
                    return true;
                }
            });
        }

        // Keep the list summaries updated
        bindPreferenceSummary(findPreference("speed_unit"));
        // Binding theme applies its pro gate to the stored value and may lock or unlock
        // speed_unit.
        bindPreferenceSummary(findPreference("theme"));
        // Binding shortcut_pages also resets any locked stored index to 0 without a dialog, since
        // prefsReady is still false.
        bindPreferenceSummary(findPreference("shortcut_pages"));
    }

    /**
     * This method allows to display Google Play page for the app
     * in order to ask to the users to rate our application
     */
    public void rateApp() {
        try {
            // The event is tracked before the intent is started, so it is counted even when no
            // store app is installed.
            CarAutoUtils.trackEvent("RateMe", getBaseContext());
            // The market URI names this app's own package.
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "market://details?id=" + getPackageName()));
            startActivity(rateIntent);
        } catch (Exception e) {
            // startActivity throws when no app handles the market URI, which leads to this toast.
            Toast.makeText(getBaseContext(),
                    getString(R.string.service_not_available),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * This method shows an alert requesting to unlock the feature
     */
    void showUnlockDialog() {
        // Called only when prefsReady is true, from the pro gates in this class.
        SweetAlertDialog.DARK_STYLE = false;
        Dialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.unlock_alert_title))
                .setContentText(getString(R.string.unlock_alert_msg))
                .setConfirmText(getString(R.string.market))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        try {
                            // The flag is set before launching the store, so returning to this
                            // activity runs a new unlock check in onResume.
                            adsFreeUnlocked = true;
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "market://details?id=" + ProUnlock.getUnlockPackage()));
                            // Opens the store page of the package returned by
                            // ProUnlock.getUnlockPackage.
                            startActivity(marketIntent);
                        } catch (Exception e) {
                            Toast.makeText(getBaseContext(),
                                    getString(R.string.no_market),
                                    Toast.LENGTH_SHORT).show();
                        }
                        sweetAlertDialog.dismissWithAnimation();
                    }
                })
                .setCancelText(getString(R.string.cancel))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        // Cancel closes the dialog without opening the store or setting the flag.
                        sweetAlertDialog.cancel();
                    }
                });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    /**
     * This is the result callback
     *
     * @param requestCode The code that identify the result type
     * @param resultCode  The code that identify the result of the activity
     * @param data        The extra data
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result is logged at debug, including request codes that no case handles.
        log.debug("onActivityResult result code: " + resultCode);
        switch (requestCode) {
            // The licensing result. It falls back to the free version unless a matching response
            // code arrives.
            case 55:
                // Licensing handler
                String summary = getString(R.string.free_version);
                boolean isLicensed = false;
                // Any result other than RESULT_OK leaves isLicensed false, which also clears a
                // previous unlock through setProUnlocked below.
                if (resultCode == RESULT_OK) {
                    // Parse the response
                    String response = "";
                    // The response code is read from the result extras; missing extras leave the
                    // empty string, which is then compared.
                    Bundle values = data.getExtras();
                    if (values != null) {
                        response = values.getString("carautobt.unlock.response.code");
                    }
                    // The unlock is granted only when the returned code matches
                    // ProUnlock.getCheckCode, and only then is the success dialog shown.
                    if ((response != null) && (response.compareTo(ProUnlock.getCheckCode()) == 0)) {
                        summary = getString(R.string.unlocked_version);
                        // Update the licensing flag
                        isLicensed = true;
                        SweetAlertDialog.DARK_STYLE = false;
                        Dialog alertDialog = new SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
                                .setTitleText(getString(R.string.check_license))
                                .setContentText(getString(R.string.license_ok));
                        alertDialog.setCancelable(true);
                        alertDialog.show();
                    }
                }
                Preference picker = getPreferenceManager().findPreference("license_check");
                picker.setSummary(summary);
                // The result is stored every time, so a failed check marks the app as free again.
                ProUnlock.setProUnlocked(this, isLicensed);
                // Notify the update
                AppState.setSettingsApplied(true);
                // A free user gets a consent check afterward; the dialog appears only if the
                // status is UNKNOWN, since forceShow is false.
                if (!ProUnlock.isProUnlocked(this)) {
                    // We don't have the ads free feature
                    updateConsent(false);
                }
                break;
            // The device-admin request started by the auto_screen switch.
            case 11:
                // Enable the administration
                if (resultCode != Activity.RESULT_OK) {
                    // The user declined, so the checkbox that was optimistically checked is turned
                    // off again.
                    CheckBoxPreference autoScreen = (CheckBoxPreference) findPreference("auto_screen");
                    if (autoScreen != null) {
                        autoScreen.setChecked(false);
                    }
                }
                break;
            // Permission results carry the pending action in an extra. It defaults to -1 when the
            // intent or the extra is missing, and -1 matches no branch.
            case 18:
                // Permission request result
                int accessAction = data != null
                        ? data.getIntExtra("com.meldevex.carautobt.extra.permission.action", -1)
                        : -1;
                // On denial, only actions 1 to 3, the storage-based ones, show a message. A denied
                // GPS request, action 4, leaves the box unchecked as the listener already did.
                if (resultCode == RESULT_CANCELED) {
                    // Actions 1, 2 and 3 match the third arguments passed to requestPermission by
                    // send logs, backup and restore.
                    if ((accessAction == 1) ||
                            (accessAction == 2) ||
                            (accessAction == 3)){
                        CarAutoUtils.showMessage(activity, getString(R.string.noStoragePermission));
                    }
                } else {
                    // A granted result with no data intent starts nothing.
                    if (data != null) {
                        // Runs the action that was waiting for the permission.
                        switch (accessAction) {
                            case 1:
                                sendLogs();
                                break;
                            case 2:
                                showBackupDialog();
                                break;
                            case 3:
                                showRestoreDialog();
                                break;
                            // Action 4 finishes the GPS switch that was rejected while the
                            // permission was pending.
                            case 4: {
                                CheckBoxPreference pref_gps = (CheckBoxPreference) findPreference("check_gps");
                                pref_gps.setChecked(true);
                                break;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Automatically called on start up
     *
     * @param savedInstanceState The saved activity state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The screen view is tracked before anything else in onCreate.
        CarAutoUtils.trackEvent("SettingsActivity", this);
        // activity is used by the listeners as the context for permission requests, the market
        // page and the unlock check.
        activity = this;
        policyManager = (DevicePolicyManager) getSystemService(
                DEVICE_POLICY_SERVICE
        );
        // policyManager and adminComponent are set before super.onCreate, so they are ready for
        // setupPreferences in onPostCreate and for the auto_screen handler.
        adminComponent = new ComponentName(activity, AdminReceiver.class);
        // The preferences are not built here but in onPostCreate.
        super.onCreate(savedInstanceState);
    }

    /**
     * Automatically called on exit
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides the ad banner when the settings screen is destroyed.
        CarAutoUtils.showAdBanner(this, false);
    }

    /**
     * Sets up the preferences once the activity is created
     *
     * @param savedInstanceState The saved activity state
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // setupPreferences runs while prefsReady is still false, so any locked values found by the
        // first summary bindings are reset without dialogs.
        setupPreferences();
        // From now on a rejected pro choice opens the unlock dialog.
        prefsReady = true;
    }

    /**
     * Callback activate when the user return to settings screen
     */
    @Override
    protected void onResume() {
        // Set by the ads-free consent button or the unlock dialog's store button. It is cleared
        // first so the check runs only once per return.
        if (adsFreeUnlocked) {
            adsFreeUnlocked = false;
            // Runs the unlock check on the main thread, unlike the license_check preference, which
            // uses runInThread.
            ProUnlock.startUnlockCheck(activity);
        }
        super.onResume();
    }
}
