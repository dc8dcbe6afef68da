/*
 * Holds process-wide app state in static fields that other classes read and write through plain
 * getters and setters, so all callers share one copy for as long as the process lives. Most values
 * live only in memory and go back to their initializers when the process restarts. The
 * auto-settings flag is the exception: it is stored in default shared preferences under
 * "auto_settings_changed", so it survives restarts. A few methods return fixed names and values,
 * such as the log, zip and backup file names, which callers join to the data directory.
 */
package com.meldevex.carautobt.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.ads.consent.ConsentStatus;
import com.meldevex.carautobt.services.BluetoothService.ConnectionState;
import com.meldevex.carautobt.unlock.model.AppEntry;

import java.util.ArrayList;

public class AppState {
	private static boolean lightsOn;
	private static boolean adRefreshNeeded;
	/**
	 * Starts at 1 rather than 0, and within this class changes only through setScanAttempt.
	 */
	private static int scanAttempt = 1;
	private static boolean settingsApplied;
	private static ConsentStatus consentStatus;
	/**
	 * Reads as OFF until a caller reports another state through setBluetoothState.
	 */
	private static ConnectionState bluetoothState = ConnectionState.OFF;
	/**
	 * Built once at class load from the external storage root plus a trailing slash, so callers
	 * append a bare file name, as configureLogging does with the log file name.
	 */
	private static final String dataDir = Environment.getExternalStorageDirectory() + "/CarAutoBT/";
	private static final String[] publisherIds = {"pub-0000000000000000"};
	private static boolean mainScreenActive;
	private static long lastActiveTime;
	private static long backgroundTime;
	private static long stopTime;
	/**
	 * Starts as an empty list, so getPackageList does not return null before setPackageList runs,
	 * unless a caller passes null to it.
	 */
	private static ArrayList<AppEntry> packageList = new ArrayList<AppEntry>();

	public static void setScanAttempt(int attempt) {
		scanAttempt = attempt;
	}

	public static void saveAutoSettingsChanged(Context context, boolean applied) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = sharedPref.edit();
		prefsEditor.putBoolean("auto_settings_changed", applied);
		// commit writes to storage before returning, unlike apply, so the flag is persisted by the
		// time this method ends.
		prefsEditor.commit();
	}

	// Getter and Setters
	public static void setConsentStatus(ConsentStatus status) {
		consentStatus = status;
	}

	public static void setBluetoothState(ConnectionState btState) {
		bluetoothState = btState;
	}

	public static void setAdRefreshNeeded(boolean needed) {
		adRefreshNeeded = needed;
	}

	public static boolean isAdRefreshNeeded() {
		return adRefreshNeeded;
	}


	/**
	 * Reads the flag written by saveAutoSettingsChanged, falling back to false from Defaults when
	 * it was never saved.
	 */
	public static boolean isAutoSettingsChanged(Context context) {
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPref.getBoolean("auto_settings_changed", Defaults.DEFAULT_AUTO_SETTINGS_CHANGED);
	}

	public static ConsentStatus getConsentStatus() {
		return consentStatus;
	}

	public static String[] getPublisherIds() {
		return publisherIds;
	}

	public static boolean isLightsOn() {
		return lightsOn;
	}

	public static boolean isSettingsApplied() {
		return settingsApplied;
	}

	public static void setLightsOn(boolean lightsOn) {
		AppState.lightsOn = lightsOn;
	}

	public static ConnectionState getBluetoothState() {
		return bluetoothState;
	}

	public static void setSettingsApplied(boolean settingsApplied) {
		AppState.settingsApplied = settingsApplied;
	}

	public static int getScanAttempt() {
		return scanAttempt;
	}

	// Constants
	public static String getLogFileName() {
		return "carautobt.log";
	}

	public static String getZipFileName() {
		return "carautobtLogs.zip";
	}


	public static String getDataDir() {
		return dataDir;
	}

	public static String getSupportEmail() {
		return "support@app.example";
	}

	public static String getBackupFileName() {
		return "tripsdb.backup";
	}

	/**
	 * True while the main screen is in front; RegisterService reads it as the app being in the
	 * foreground.
	 */
	public static void setMainScreenActive(boolean active) {
		mainScreenActive = active;
	}

	public static boolean isMainScreenActive() {
		return mainScreenActive;
	}

	/**
	 * Returns the same flag as isMainScreenActive; here, being in the foreground means only that
	 * the main screen flag is set.
	 */
	public static boolean isAppInForeground() {
		return mainScreenActive;
	}

	public static void setLastActiveTime(long time) {
		lastActiveTime = time;
	}

	public static long getBackgroundTime() {
		return backgroundTime;
	}

	public static void setBackgroundTime(long time) {
		backgroundTime = time;
	}

	public static long getStopTime() {
		return stopTime;
	}

	public static void setStopTime(long time) {
		stopTime = time;
	}

	/**
	 * The launchable apps for the shortcut picker, loaded once by the main screen.
	 */
	public static ArrayList<AppEntry> getPackageList() {
		return packageList;
	}

	public static void setPackageList(ArrayList<AppEntry> list) {
		packageList = list;
	}

	public static boolean isTestMode() {
		return false;
	}

	public static int getNotificationId() {
		return 3753;
	}
}
