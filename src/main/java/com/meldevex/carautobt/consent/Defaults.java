/*
 * Fallback values passed to SharedPreferences getters when a key was never written, so they decide
 * behaviour on first run. Every car-settings option starts off, so saveAndApplyCarSettings changes
 * nothing until an auto_ option is turned on. With no saved snapshot, restoreCarSettings falls
 * back to volume level 10 and to Wi-Fi and data off. Logging and automatic trip start are the two
 * options that start on.
 */
package com.meldevex.carautobt.consent;

public class Defaults {
	public final static Boolean DEFAULT_SHOW_ADS = false;
	public final static Boolean DEFAULT_AUTO_SETTINGS_CHANGED = false;
	// default settings for car settings
	public final static Boolean DEFAULT_AUTO_VOLUME = false;
	public final static Boolean DEFAULT_RESTORE_VOLUME = false;
	public final static Integer DEFAULT_AUDIO_VOLUME = 10;
	public final static Integer DEFAULT_CALL_VOLUME = 10;
	public final static Boolean DEFAULT_AUTO_WIFI = false;
	public final static Boolean DEFAULT_RESTORE_WIFI = false;
	public final static Boolean DEFAULT_WIFI_STATUS = false;
	public final static Boolean DEFAULT_AUTO_DATA = false;
	public final static Boolean DEFAULT_RESTORE_DATA = false;
	public final static Boolean DEFAULT_DATA_STATUS = false;
	public final static Boolean DEFAULT_TRIP_LOGGING = false;
	public final static Boolean DEFAULT_GPS_ENABLED= false;
	public final static Boolean DEFAULT_CHECK_GPS= false;
	public final static Boolean DEFAULT_POWER_ON_BLUETOOTH = false;
	public final static Boolean DEFAULT_POWER_OFF_BLUETOOTH = false;
	public final static Boolean DEFAULT_DOCK_ACTION = false;
	public final static Boolean DEFAULT_KEEP_SCREEN_ON = false;
	public final static Boolean DEFAULT_SPEED_ALERT = false;
	public final static Boolean DEFAULT_VOICE_ALERT = false;
	public final static Boolean DEFAULT_LOGS_ENABLED = true;
	public final static Boolean DEFAULT_AUTO_TRIP_START = true;
	public final static Boolean DEFAULT_SHOW_HELP = false;
}
