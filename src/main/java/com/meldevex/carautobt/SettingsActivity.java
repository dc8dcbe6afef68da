/*
 * Builds the app's settings screen from several preference XML resources and keeps each list
 * preference's summary in step with its chosen entry. It gates some choices behind the pro unlock:
 * non-default themes, shortcut pages, backup and restore. One shared change listener is both
 * installed on each bound preference and run at once with the stored value, so summaries and
 * dependent enabled states match storage from the start. Preferences are built in onPostCreate;
 * prefsInitialized then turns true, so gate rejections during that first binding stay silent.
 * Other handlers drive the consent dialog, log mailing, trip database backup, restore and reset,
 * and the unlock check, whose result returns through onActivityResult and is re-run from onResume
 * after a store visit.
 */
package com.meldevex.carautobt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.meldevex.carautobt.consent.AppState;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.store.TripDatabase;
import com.meldevex.carautobt.unlock.ProUnlock;
import com.meldevex.carautobt.unlock.ZipArchiver;
import com.meldevex.carautobt.services.BluetoothService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class SettingsActivity extends PreferenceActivity
{
	private static final Logger LOG = Logger.getLogger(SettingsActivity.class);
	/**
	 * Stays false while setupPreferences binds the preferences, so a pro-only value found in
	 * storage on a device without the unlock is reset quietly instead of opening the unlock
	 * dialog.
	 */
	private boolean prefsInitialized=false;
	/**
	 * Set when the user is sent to the store page; onResume consumes it to start one unlock check
	 * on return.
	 */
	private boolean adsFreeUnlocked=false;
	/**
	 * Assigned to this in onCreate; inner listeners use it as the context for toasts, the store
	 * page and the unlock check.
	 */
	Activity activity;
	/**
	 * Refreshed from BluetoothService on every click that builds the device list; may be null,
	 * which yields only the no-device entry.
	 */
	Set<BluetoothDevice> bluetoothDevices;
	/**
	 * Parallel arrays for media_player: index 0 is the generic player with an empty value,
	 * followed by launcher apps and their package names.
	 */
	CharSequence[] playerLabels={};
	CharSequence[] playerValues={};
	/**
	 * Parallel arrays for bluetooth_paired_device: index 0 is the no-device entry with an empty
	 * address, followed by paired devices in set iteration order.
	 */
	CharSequence[] deviceNames={};
	CharSequence[] deviceAddresses={};

	
	
	/**
	 * Returning true lets the new value be stored, while false vetoes it. For a ListPreference the
	 * summary becomes the label at the value's index; any other preference shows the raw string.
	 * For example, a stored theme at index 2 without the unlock is reset to index 0, and false is
	 * returned before the summary is touched.
	 */
	private Preference.OnPreferenceChangeListener preferenceChangeListener=new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object value)
			{
				// During binding the value is the stored string, or "" when nothing is stored; the
				// device and player lists map "" to their first entry.
				String stringValue=value.toString();
				CharSequence Label=stringValue;
				
				if (preference instanceof ListPreference)
				{
					ListPreference listPreference=(ListPreference) preference;
					// -1 when the value is not among the entry values; the summary then becomes
					// null.
					int i=listPreference.findIndexOfValue(stringValue);
					if (preference.getKey().compareTo("bluetooth_auto_event")==0)
					{
						// Index 0 turns the Bluetooth preferences off; any other index, including
						// -1, leaves them enabled.
						setBluetoothPrefsEnabled(Integer.valueOf(i));
					}
					else
					if (preference.getKey().compareTo("theme")==0)
					{
						// Any theme past the first needs the unlock. Writing index 0 stores the
						// default, and returning false keeps the rejected value from being saved.
						if (i>0&&!ProUnlock.isProUnlocked(getBaseContext()))
						{
						    listPreference.setValueIndex(0);
							// Suppressed during the first binding, so the dialog only follows a
							// user's own choice.
							if (prefsInitialized)
							    showUnlockDialog();
							return false;
						}
						else
						{
							// Both keys must exist in the loaded XML, because they are
							// dereferenced unconditionally below.
							ListPreference max_speedPref = (ListPreference) findPreference("max_speed");
							ListPreference speed_unitPref = (ListPreference) findPreference("speed_unit");
							// Theme 5 forces the first max speed and the second speed unit
							if (i==5)
							{
								max_speedPref.setValueIndex(0);
								max_speedPref.setSummary(max_speedPref.getEntries()[0]);
								max_speedPref.setEnabled(false);
								speed_unitPref.setValueIndex(1);
								speed_unitPref.setSummary(speed_unitPref.getEntries()[1]);
								speed_unitPref.setEnabled(false);
							}
							else
							{
								// Every allowed theme other than 5 hands both speed settings back
								// to the user.
								max_speedPref.setEnabled(true);
								speed_unitPref.setEnabled(true);
							}
							// Raised for an accepted theme and also for speed_unit and max_speed
							// changes below.
							AppState.setSettingsApplied(true);
						}
					}
					else
					if(preference.getKey().compareTo("shortcut_pages")==0)
					{
						// The same gate as the theme: only the first shortcut_pages entry is free,
						// and a rejected pick is reset to it.
						if (i>0&&!ProUnlock.isProUnlocked(getBaseContext()))
						{
							listPreference.setValueIndex(0);
							if (prefsInitialized)
							    showUnlockDialog();
							return false;
						}
					} 
					else
					if(preference.getKey().compareTo("speed_unit")==0||preference.getKey().compareTo("max_speed")==0)
							AppState.setSettingsApplied(true);
					
					// Set the summary to reflect the new value.
					Label=i>=0?listPreference.getEntries()[i]:null;
				}
				// Reached only when no gate vetoed the change; a vetoed preference keeps its
				// earlier summary.
				preference.setSummary(Label);
				return true;
			}
		};
		
	/**
	 * Request code 1 matches the storage request made by the send_logs handler. A granted first
	 * result resumes sendLogs; a denial or an empty result shows a toast and logs it. Other codes
	 * go straight to super.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                sendLogs();
            } else {
                Toast.makeText(this, getString(R.string.noStoragePermission), Toast.LENGTH_SHORT).show();
                LOG.debug(getString(R.string.noStoragePermission));
            }
            break;
        }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }	
		
	/**
	 * Attaches the shared listener, then runs it once with the stored string so the summary and
	 * dependent enabled states reflect storage before any edit. The device and player lists call
	 * this again after replacing their entries, so the stored value is matched against the fresh
	 * list.
	 */
	private void bindPreference(Preference preference)
	{
		preference.setOnPreferenceChangeListener(preferenceChangeListener);
		preferenceChangeListener.onPreferenceChange(
				preference,
				PreferenceManager
						.getDefaultSharedPreferences(preference.getContext())
							.getString(preference.getKey(), ""));
	}
	
    /**
     * The status line shows ads-free whenever the unlock is held, whatever the consent status;
     * otherwise it shows personalized, non-personalized or unknown. Each choice is written both to
     * ConsentInformation and to AppState. Any exception while building the dialog is logged and
     * swallowed.
     */
    private void showConsentDialog(final ConsentStatus status){
		try
		{

			final Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			dialog.setContentView(R.layout.dialog_consensus);
			dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			dialog.setCancelable(true);
			// Kept when the status is neither personalized nor non-personalized and the unlock is
			// absent.
			String strStatus=getString(R.string.status_unknown);
			if (ProUnlock.isProUnlocked(this))
			{
				strStatus=getString(R.string.status_ads_free);
			} 
			else
			{
				if (status==ConsentStatus.PERSONALIZED) 
				{
					strStatus=getString(R.string.status_pers);
				}
				else 
				if (status==ConsentStatus.NON_PERSONALIZED) 
				{
					strStatus=getString(R.string.status_no_pers);
				}	        		
			}
			((TextView) dialog.findViewById(R.id.dialogStatusText)).setText(String.format(getString(R.string.privacy_status),strStatus));
			
			((TextView)dialog.findViewById(R.id.dialogLinkText)).
            	 setMovementMethod(LinkMovementMethod.getInstance());;
			
			((Button) dialog.findViewById(R.id.btnPersonalized))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CarAutoUtils.trackEvent("onPersonalizedAdsClick", getBaseContext());
							ConsentInformation.getInstance(getApplicationContext())
									.setConsentStatus(ConsentStatus.PERSONALIZED);
			    	        AppState.setConsentStatus(ConsentStatus.PERSONALIZED);
			    	          
			    	        // An ad refresh is flagged only when switching between the two known
			    	        // states: NON_PERSONALIZED to PERSONALIZED sets it, while UNKNOWN to
			    	        // PERSONALIZED does not.
			    	        if (status==ConsentStatus.NON_PERSONALIZED) AppState.setAdRefreshNeeded(true);
			    	        
							dialog.dismiss();
						}
					});

			((Button) dialog.findViewById(R.id.btnNotPersonalized))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							CarAutoUtils.trackEvent("onNonPersonalizedAdsClick", getBaseContext());
							ConsentInformation.getInstance(getApplicationContext())
								.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
			    	        AppState.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
			    	        // Mirror of the personalized button: only a switch from PERSONALIZED
			    	        // flags the refresh.
			    	        if (status==ConsentStatus.PERSONALIZED) AppState.setAdRefreshNeeded(true);
							dialog.dismiss();
						}
					});
			
			((Button) dialog.findViewById(R.id.btnAdsFree))
            		.setOnClickListener(new View.OnClickListener() {
            			@Override
            			public void onClick(View v) {
            				// Makes onResume start the unlock check when the user returns from the
            				// store.
            				adsFreeUnlocked = true;
            				CarAutoUtils.trackEvent("onAdsFreeClick", getBaseContext());
            				CarAutoUtils.openMarketPage(getApplicationContext());
            				dialog.dismiss();
            			}
             		});   
            ((Button) dialog.findViewById(R.id.btnNoThankYou)).setVisibility(View.GONE);
					
			dialog.show();
		}
		catch(Exception e)

		{
			LOG.debug("Exception: ",e);
		}
    }	
    /**
     * i is the index chosen for bluetooth_auto_event; only 0 disables the power and paired-device
     * preferences.
     */
    private void setBluetoothPrefsEnabled(Integer i)
    {
        boolean enabled=(i!=0);
        findPreference("power_on_bluetooth").setEnabled(enabled);
        findPreference("power_off_bluetooth").setEnabled(enabled);
        ((ListPreference)findPreference("bluetooth_paired_device")).setEnabled(enabled);
    }

    /**
     * The request is asynchronous, and its callback may run after the user has left this screen.
     * The dialog opens when forced from modify_privacy or when the status comes back UNKNOWN. Ads
     * load for either known status, so a forced request with a known status does both. A failure
     * only shows a toast.
     */
    private void updateConsent(final boolean force) {
    	ConsentInformation.getInstance(getApplicationContext())
        	.requestConsentInfoUpdate(AppState.getPublisherIds()	, new ConsentInfoUpdateListener() {
        		
            		@Override
            		public void onConsentInfoUpdated(ConsentStatus consentStatus) {
             			if (force||consentStatus==ConsentStatus.UNKNOWN) showConsentDialog(consentStatus);
            			if (consentStatus==ConsentStatus.NON_PERSONALIZED||consentStatus==ConsentStatus.PERSONALIZED) 
            			{
        					CarAutoUtils.loadAdWithConsent(consentStatus);
            			}
            		}
        			
            		@Override
            		public void onFailedToUpdateConsentInfo(String errorDescription) {
            			Toast.makeText(activity, 
            			" Failed To Update Consent Info", Toast.LENGTH_SHORT).show();
            		}
        	});
    }

    /**
     * Must run before any findPreference call. The order of the resources sets the order on
     * screen, and every key used below must be present in one of them.
     */
    private void setupPreferences() {
        addPreferencesFromResource(R.xml.pref_general);
        addPreferencesFromResource(R.xml.pref_music);
        addPreferencesFromResource(R.xml.pref_bluetooth);
        addPreferencesFromResource(R.xml.pref_automatic);
        addPreferencesFromResource(R.xml.pref_power_saving);
        addPreferencesFromResource(R.xml.pref_trip);
        addPreferencesFromResource(R.xml.pref_about);
        // The device list is built each time the sub-screen opens rather than once, so devices
        // paired since the last visit appear.
        PreferenceScreen bt_screen = (PreferenceScreen) findPreference("bt_screen");
        bt_screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        			 public boolean onPreferenceClick(Preference preference) {		
        		        List<CharSequence> lstDevices = new ArrayList<CharSequence>();
        		        List<CharSequence> lstAddress = new ArrayList<CharSequence>();
        		        bluetoothDevices=BluetoothService.getPairedDevices();
        		    	// The no-device entry with an empty address means a stored "" resolves to
        		    	// a label instead of a null summary.
        		    	lstDevices.add(getString(R.string.no_device));
        				lstAddress.add("");
        		    	if (bluetoothDevices!=null)
        		    	{
        		    		for (BluetoothDevice bt: bluetoothDevices)
        		    		{
        		    			lstDevices.add(bt.getName());
        		    			lstAddress.add(bt.getAddress());
        		    		}
        		    	}
        		    	deviceNames=lstDevices.toArray(new CharSequence[0]);
        		    	deviceAddresses=lstAddress.toArray(new CharSequence[0]);
        		    	
        	            // The list is rebuilt again whenever its own dialog is opened, covering
        	            // pairings made while the sub-screen stayed open.
        	            final ListPreference btPreference = (ListPreference) findPreference("bluetooth_paired_device");
        	            btPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        		            public boolean onPreferenceClick(Preference preference) {		
        		        		        List<CharSequence> lstDevices = new ArrayList<CharSequence>();
        		        		        List<CharSequence> lstAddress = new ArrayList<CharSequence>();
        		        		        bluetoothDevices=BluetoothService.getPairedDevices();
        		        		    	lstDevices.add(getString(R.string.no_device));
        		        				lstAddress.add("");
        		        		    	if (bluetoothDevices!=null)
        		        		    	{
        		        		    		for (BluetoothDevice bt: bluetoothDevices)
        		        		    		{
        		        		    			lstDevices.add(bt.getName());
        		        		    			lstAddress.add(bt.getAddress());
        		        		    		}
        		        		    	}
        		        		    	deviceNames=lstDevices.toArray(new CharSequence[0]);
        		        		    	deviceAddresses=lstAddress.toArray(new CharSequence[0]);
        		                        // Entries are replaced before binding so the stored
        		                        // address is looked up in the current list.
        		                        btPreference.setEntries(deviceNames);
        		         	            btPreference.setEntryValues(deviceAddresses);
        		         	           bindPreference( btPreference);
        		          	            // False leaves the click unhandled, so the list dialog
        		          	            // still opens as usual; the outer false likewise lets the
        		          	            // sub-screen open.
        		          	            return false;
        		                }
        	            }); 

        		          
        	            btPreference.setEntries(deviceNames);
        	            btPreference.setEntryValues(deviceAddresses);
        	            bindPreference( btPreference);
        	            return false;
        			}
        });
        
        // Lists every launcher activity as a possible player, sorted by display label, with
        // package names as values; for apps labelled B and A the entries become generic player, A,
        // B.
        PreferenceScreen music_screen = (PreferenceScreen) findPreference("music_screen");
        music_screen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
        	public boolean onPreferenceClick(Preference preference) {		

		        List<CharSequence> lstLabels = new ArrayList<CharSequence>();
		        List<CharSequence> lstValues = new ArrayList<CharSequence>();
		        // The empty value pairs with the generic player, matching the "" used when nothing
		        // is stored.
		        lstLabels.add(getString(R.string.generic_player));
		        lstValues.add("");		    	
		    	List<ResolveInfo> pkgAppsList = new ArrayList<ResolveInfo>();
		    	PackageManager mPm = getPackageManager();
		    	Intent intent = new Intent(Intent.ACTION_MAIN, null);
		    	intent.addCategory(Intent.CATEGORY_LAUNCHER);

		    	pkgAppsList = getPackageManager().queryIntentActivities( intent, 0);
		    	Collections.sort( pkgAppsList, new ResolveInfo.DisplayNameComparator(mPm));
		    	ResolveInfo info = null;

		    	for ( int index=0; index < pkgAppsList.size(); index++){
		    		info = pkgAppsList.get(index);
		    		lstLabels.add(info.loadLabel(mPm).toString());
		    		lstValues.add(info.activityInfo.packageName);
		    	}

		    	playerLabels = lstLabels.toArray(new CharSequence[0]);
        		playerValues = lstValues.toArray(new CharSequence[0]);
                ListPreference lp = (ListPreference) findPreference("media_player");
                lp.setEntries(playerLabels);
                lp.setEntryValues(playerValues);
                bindPreference(lp);
                return false;
            }
        });
        // A click runs the unlock check on a background thread and returns true. The summary
        // reflects the flag currently stored by ProUnlock.
        Preference licenseCheckPreference = getPreferenceManager().findPreference("license_check");
        if (licenseCheckPreference != null)
        	licenseCheckPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
	               		CarAutoUtils.runInThread(new Runnable()
               			{
               			    @Override
               			    public void run()
               			    {
               			    	ProUnlock.startUnlockCheck(activity);
               			    }
               		    });
                    	
                        return true;
                    }
                });
        licenseCheckPreference.setSummary(
        		ProUnlock.isProUnlocked(getBaseContext()) ? 
        				getBaseContext().getString(R.string.unlocked_version) :
        					getBaseContext().getString(R.string.free_version));
        // Opens the store page through CarAutoUtils using this activity as the context.
        Preference devAppsPreference = getPreferenceManager().findPreference("dev_apps");
        if (devAppsPreference != null)
        	devAppsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                       CarAutoUtils.openMarketPage(activity);
                    	return true;
                    }
                });    
        Preference rateMePreference = getPreferenceManager().findPreference("rate_app");
        if (rateMePreference != null)
        	rateMePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                            rateApp();
                        return true;
                    }
                });
        // The summary reads as the app name, " v" and the versionName; a missing package info
        // leaves the summary as the XML set it.
        try
        {
           	String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
           	rateMePreference.setSummary(getBaseContext().getString(R.string.app_name) + " v" + version);
        }
        catch (PackageManager.NameNotFoundException e) {;}

        // Without the unlock the click returns false and, once setup is done, offers the unlock
        // dialog; otherwise the backup confirmation opens.
        Preference backupPreference = getPreferenceManager().findPreference("backup_db");
        if (backupPreference != null)
        	backupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                    	if (!ProUnlock.isProUnlocked(getBaseContext()))
    					{
                    		if (prefsInitialized)
                    		    showUnlockDialog();
    						return false;
    					}
                    	else
                    		showBackupDialog();
						return true;
                    }
        });
        
        // Gated exactly like backup.
        Preference restorePreference = getPreferenceManager().findPreference("restore_db");
        if (restorePreference != null)
            restorePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {      	
    					if (!ProUnlock.isProUnlocked(getBaseContext()))
    					{
    						if (prefsInitialized)
    						    showUnlockDialog();
    						return false;
    					}
    					else
    						showRestoreDialog();
                        return true;
                    }
        });
        
        // Reset is not gated; the confirmation dialog is its only guard.
        Preference resetPreference = getPreferenceManager().findPreference("reset_db");
        if (resetPreference != null)
            resetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {      	
    					showResetDialog();
                        return true;
                    }
        });

        
        // Forces the consent dialog whatever the current status.
        Preference modifyPrivacyPreference = getPreferenceManager().findPreference("modify_privacy");
        if (modifyPrivacyPreference != null)
            modifyPrivacyPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {      	
    					updateConsent(true);
                        return true;
                    }
        });

        // From API 23 the storage permission is checked at run time. When it is missing, the
        // request is made with code 1 and sendLogs runs later from onRequestPermissionsResult.
        // Below API 23 it runs directly.
        Preference sendLogsPreference = getPreferenceManager().findPreference("send_logs");
        if (sendLogsPreference != null)
            sendLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {      	
						// Logs are sent once the storage permission is granted
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						{
							if (SettingsActivity.this.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
							{
							    SettingsActivity.this.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
							    return true;
							}
						}
    					sendLogs();
                        return true;
                    }
        });

        // The new value is parsed from its string form; returning true lets it be stored after
        // logging is reconfigured.
        Preference loggingPreference = getPreferenceManager().findPreference("logs_enabled");
        if (loggingPreference != null)
            loggingPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference preference, Object value)	{      	
    					CarAutoUtils.configureLogging(Boolean.parseBoolean(value.toString()));
                        return true;
                    }
        });

        // Binding order matters. The theme is bound after max_speed and speed_unit, so theme 5
        // overwrites their freshly set summaries and disables them. bluetooth_auto_event needs the
        // paired-device key already present, because its handler touches it.
        bindPreference(findPreference("bluetooth_auto_event"));
        bindPreference(findPreference("speed_unit"));
        bindPreference(findPreference("max_speed"));
        bindPreference(findPreference("theme"));
        bindPreference(findPreference("shortcut_pages"));
        bindPreference(findPreference("gps_update_mode"));
        bindPreference(findPreference("bluetooth_updates"));
        bindPreference(findPreference("bluetooth_retries"));

    }	

	/**
	 * Dumps diagnostics, then zips whichever of the log, its rotated .1 copy and the .trace file
	 * exist into the root of external storage and attaches the archive. With none present, it
	 * sends plain text and no attachment. Any failure is logged and ignored.
	 */
	@SuppressLint("NewApi")
	private void sendLogs()
  	{   	
		try
    	{								
       		CarAutoUtils.trackEvent("sendLogs", getBaseContext());
         	CarAutoUtils.dumpDiagnostics(this);
   
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			// The archive goes to external storage, while the source files live under the app's
			// data directory.
			String zipFile=Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppState.getZipFileName();
			String logFile=AppState.getDataDir()+AppState.getLogFileName();
			String bkplogFile=AppState.getDataDir()+AppState.getLogFileName()+".1";  
			String tracefile=AppState.getDataDir()+AppState.getLogFileName()+".trace"; 
			ArrayList<String> toZip=new ArrayList<String>();
			if (new File(logFile).exists()) toZip.add(logFile);
			if (new File(bkplogFile).exists()) toZip.add(bkplogFile);
			if (new File(tracefile).exists()) toZip.add(tracefile);
			String contentType="text/plain";
			// Only an existing file is attached, and the type switches to zip to match.
			if (toZip.size()>0) 
			{
				String[] toZipArray=new String[0];
				new ZipArchiver(toZip.toArray(toZipArray),zipFile);
				intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" +zipFile));
				contentType="application/zip";
			}
			intent.setType(contentType);
			intent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[] { AppState.getSupportEmail() });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.bugReportTitle));
			StringBuilder text=new StringBuilder();
			// The body holds the app name with its versionName, the Android release, then the
			// bug-report comment text.
			text.append(getBaseContext().getString(R.string.app_name) + " "+ this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName+"\n");
			text.append("Android " + android.os.Build.VERSION.RELEASE + "\n\n");
			text.append(getString(R.string.bugReportComment));
			intent.putExtra(android.content.Intent.EXTRA_TEXT,text.toString());			
			// From API 15 the type is cleared and a mailto selector is set, so only apps that
			// handle mailto receive the send; older versions show a chooser instead.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) 
			{
				intent.setType(null);
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
				emailIntent.setData(Uri.parse("mailto:?to=" + AppState.getSupportEmail()));
				intent.setSelector(emailIntent);
			}
			else
				intent=Intent.createChooser(intent,getString(R.string.bugReportSelect));
			
			startActivity(intent);
			// The trace file is deleted as soon as the send activity starts; the archive built
			// above holds its copy.
			CarAutoUtils.deleteFile(tracefile);
    	} 
    	catch (Exception e){LOG.debug("Exception: ",e);}
	}
	/**
	 * Yes runs the trip database backup on the UI thread; an IOException shows an error toast and
	 * is logged. The dialog is cancelled in either case.
	 */
	private void showBackupDialog()
	{
		AlertDialog.Builder dlg=new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.backupSettings));
		dlg.setMessage(getString(R.string.backup_msg))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{   
					CarAutoUtils.trackEvent("backupDatabase", getBaseContext());
					TripDatabase tripDB=new TripDatabase(getBaseContext());
					try {
						tripDB.backup();
						Toast.makeText(activity, getString(R.string.backupDone), Toast.LENGTH_SHORT).show();	 
					} catch (IOException e) {
						Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show();
						LOG.debug("Exception: ",e);
					}
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog alert11=dlg.create();
		alert11.show();
    }
	/**
	 * A restore that returns false reports the expected backup file name, while an IOException
	 * shows a generic error.
	 */
	private void showRestoreDialog()
	{
		AlertDialog.Builder dlg=new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.restoreSettings));
		dlg.setMessage(getString(R.string.restore_msg))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{   
					CarAutoUtils.trackEvent("restoreDatabase", getBaseContext());
					TripDatabase tripDB=new TripDatabase(getBaseContext());
					try {
						if (tripDB.restore())
							Toast.makeText(activity, getString(R.string.restoreDone), Toast.LENGTH_SHORT).show();
						else
						{
							String msg=String.format(getString(R.string.restoreError), AppState.getBackupFileName());
							Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
						}	 
					} catch (IOException e) {
						Toast.makeText(activity, getString(R.string.error), Toast.LENGTH_SHORT).show();
						LOG.debug("Exception: ",e);
					}
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog alert11=dlg.create();
		alert11.show();
    }
	/**
	 * The database is deleted with no error check, and the done toast is always shown.
	 */
	private void showResetDialog()
	{
		AlertDialog.Builder dlg=new AlertDialog.Builder(this);
		dlg.setTitle(getString(R.string.resetSettings));
		dlg.setMessage(getString(R.string.reset_msg))
			.setCancelable(true)
			.setPositiveButton(getString(R.string.yes),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) 
				{   
					CarAutoUtils.trackEvent("resetDatabase", getBaseContext());
					TripDatabase tripDB=new TripDatabase(getBaseContext());
					tripDB.deleteDatabase();
					Toast.makeText(activity, getString(R.string.resetDone), Toast.LENGTH_SHORT).show();
					dialog.cancel();
				}
			})
			.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

		AlertDialog alert11=dlg.create();
		alert11.show();
    }
 
 
  	/**
  	 * Not cancelable, so the user must pick the store or cancel. adsFreeUnlocked is set before the
  	 * store intent starts. If no app handles the store link, a toast explains it.
  	 */
  	public void showUnlockDialog()
  	{    
    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getString(R.string.unlock_alert_title));
		
		alertDialogBuilder.setIcon(R.drawable.icon_man_key); 

		alertDialogBuilder.setMessage(getString(R.string.unlock_alert_msg));
	
		alertDialogBuilder.setCancelable(false);
		
		alertDialogBuilder.setPositiveButton(getString(R.string.market), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int id) { 
                	         try 
      	    	        { 	
                      		adsFreeUnlocked=true;
      	    	        	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" +ProUnlock.getUnlockPackage()));
      	    	        	startActivity(browserIntent);
      	    	        }
      	    	        catch(Exception ex) 
      	    	        {  								    
      	    	  	          	Toast.makeText(getBaseContext(),getString(R.string.no_market),Toast.LENGTH_SHORT).show();
      	    	        }
      	    	        dialog.cancel();
          		}
            }
        );
		alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
                public void onClick(DialogInterface dialog, int id) { 
                        dialog.cancel();
                } 
            }
        );
		alertDialogBuilder.show();
  	}
  	/**
  	 * Opens the store page for this app's own package; a failed start shows a not-available toast.
  	 */
  	public void rateApp()
    {
        try
        {
        	CarAutoUtils.trackEvent("RateMe", getBaseContext());
        	Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        	startActivity(rateIntent);
        }
        catch (Exception e)
        {
        	Toast.makeText(getBaseContext(), getString(R.string.not_available), Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Only RESULT_OK with request code 55 and a response code equal to ProUnlock.getCheckCode
	 * counts as unlocked. Any other result, including a cancelled check, stores unlocked as false;
	 * for example, RESULT_CANCELED sets the summary to free, clears the flag and refreshes
	 * consent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
      	LOG.debug("onActivityResult result code: "+resultCode);
      	String checkResult=getString(R.string.free_version);
      	boolean unlocked=false;
      	// 55 is the request code of the unlock check
      	if(resultCode == Activity.RESULT_OK && requestCode==55) 
      	{
      		String code = new String();
              // Missing extras leave code as the empty string, and a missing key yields null,
              // which the check below rejects.
              Bundle extras = intent.getExtras();
              if (extras != null) code = extras.getString("carautobt.unlock.response.code");               	  	
   	      	if(code!=null && code.compareTo(ProUnlock.getCheckCode())==0)
   	      	{
   	  			checkResult=getString(R.string.unlocked_version);
   	  			unlocked=true;
   	  			AlertDialog.Builder bld=new AlertDialog.Builder(this);
   		  		bld.setTitle(getString(R.string.check_license));
   		  		bld.setMessage(getString(R.string.license_ok));
   	    		bld.setCancelable(true);
   	         	bld.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() 
     	    	{ 
               		public void onClick(DialogInterface dialog, int id) { 
               			dialog.cancel();
               		} 
               	});
   	            AlertDialog alrt = bld.create();
   	            alrt.show();
   	    	}
      	}
      	// The summary, the stored flag and the settings-applied flag are updated on every result,
      	// not only on success.
      	getPreferenceManager().findPreference("license_check").setSummary(checkResult);
      	ProUnlock.setProUnlocked(this,unlocked);	
      	AppState.setSettingsApplied(true);
      	// Non-forced, so the consent dialog appears only if the status comes back UNKNOWN.
      	if (!unlocked) updateConsent(false);
	}
	/**
	 * The activity reference is stored before super.onCreate, while the preferences are built
	 * later in onPostCreate.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	
		CarAutoUtils.trackScreenView("SettingsActivity",this);
		activity=this;
		super.onCreate(savedInstanceState);
		
    }

    /**
     * prefsInitialized flips only after setupPreferences, so vetoes during the first binding never
     * open the unlock dialog.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
        setupPreferences();
    	prefsInitialized=true;
    }

	/**
	 * The flag is cleared before the check starts, so each store visit triggers exactly one check.
	 */
	@Override
	protected void onResume() {
		if (adsFreeUnlocked) {
			adsFreeUnlocked=false;
			ProUnlock.startUnlockCheck(activity);
		}
		super.onResume();
	}
 }
