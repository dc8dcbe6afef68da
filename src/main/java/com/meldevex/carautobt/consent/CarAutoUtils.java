/*
 * Static helpers shared across the app: speed and distance conversions and rounding, duration and
 * time formatting, ad and analytics calls, service starts, permission checks and notifications.
 * The car-settings methods work as a pair. saveAndApplyCarSettings records the current music and
 * call volume, Wi-Fi and mobile data state in default shared preferences, sets the auto-settings
 * flag, then changes whichever settings their auto_ options enable. restoreCarSettings clears the
 * flag and writes the saved values back for each setting whose auto_ and restore_ options are both
 * on. The speed, distance and unit-label helpers all read the "speed_unit" preference, where "0"
 * means metric and "1" imperial.
 */
package com.meldevex.carautobt.consent;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.meldevex.carautobt.CarAutoApplication;
import com.meldevex.carautobt.MainActivity;
import com.meldevex.carautobt.R;
import com.meldevex.carautobt.geo.Coordinates;
import com.meldevex.carautobt.unlock.ProUnlock;
import com.meldevex.carautobt.unlock.model.UnitSettings;
import com.meldevex.carautobt.unlock.schedule.QuietHoursSchedule;
import com.meldevex.carautobt.services.BluetoothService;
import com.meldevex.carautobt.services.GPSTracker;
import com.meldevex.carautobt.ui.PermissionsActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.channels.FileChannel;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CarAutoUtils {
	private static final Logger log = Logger.getLogger(
        CarAutoUtils.class);
	
	public static double metersToMiles(double meters) {
		// Converts meters to statute miles: 1609.344 m gives 1.0 mile.
		return meters * .000621371192;
	}
	
	public static double metersToFeet(double meters) {
		// For example, 100 m gives about 328.08 ft.
		return meters * 3.2808399;
	}
    
    /**
     * Great-circle distance in meters by the haversine formula. The radius is in miles, so radius
     * times central angle gives miles, and the 1609.344 factor turns that into meters. One degree
     * of latitude along a meridian gives about 3958.75 * 0.0174533 * 1609.344, roughly 111,195 m.
     */
    public static double haversineDistance(double startLat, double startLng, double endLat, double endLng) {
    	double earthRadius = 3958.75;
    	double dLat = Math.toRadians(endLat - startLat);
    	double dLng = Math.toRadians(endLng - startLng);
    	double a = Math.sin(dLat/2) * Math.sin(dLat/2) + Math.cos(Math.toRadians(startLat)) * Math.cos(Math.toRadians(endLat)) * Math.sin(dLng/2) * Math.sin(dLng/2);
    	double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    	double meterConversion = 1609.344;
    	double dist = earthRadius * c * meterConversion;
    	return dist; 
	}
    
    public static long getDatabaseSizeKb(Context context, String dbName) {
	   	 File databasePath = context.getDatabasePath(dbName);
	   	 long length = databasePath.length();
	   	 // Integer division truncates: 1500 bytes reports 1, and anything under 1024 bytes reports
	   	 // 0, including a missing file, whose length is 0.
	   	 long dbSize = (length / 1024) ;
	   	 return dbSize;
    }
    
	/**
	 * Returns true when the current time is before the window start or at or after its end, as
	 * computed by QuietHoursSchedule for the coordinates in GMT. The start is inclusive and the
	 * end exclusive.
	 */
	public static Boolean isOutsideTimeWindow(Coordinates coords) {
		QuietHoursSchedule schedule = new QuietHoursSchedule(coords, "GMT");
		Calendar now = Calendar.getInstance();
		Calendar start = schedule.getStart(now);
		Calendar end = schedule.getEnd(now);
		
		Date date = new Date();
		if (date.compareTo(start.getTime()) < 0 || date.compareTo(end.getTime()) >= 0)
			return true;
		else
			return false;	
	}
	
	/**
	 * The BigDecimal is built from the exact binary value of the double, so half-up rounding can
	 * differ from the decimal literal: 2.675 is stored just below 2.675 and rounds to 2.67 at two
	 * places. The result is then narrowed to float.
	 */
	public static Float roundDouble(double value, int places, int mode) {
		return new BigDecimal(value).setScale(places, mode).floatValue();
	}
	
	public static Float roundFloat(float value, int places, int mode) {
		return new BigDecimal(value).setScale(places, mode).floatValue();
	}
	
	/**
	 * Meters per second times 3.6 gives km/h, and the int cast truncates toward zero: 10 m/s gives
	 * 36, and 9.99 m/s gives 35.
	 */
	public static Integer msToKmh(float speed) {
		return (int) (speed * 3.6f);
	}
	
	/**
	 * 2.24 approximates the m/s-to-mph factor; 10 m/s gives 22.4, which truncates to 22.
	 */
	public static Integer msToMph(float speed) {
		return (int) (speed * 2.24f);
	}
	
	public static Integer getSpeedInPreferredUnit(float speed, Context context) {
		SharedPreferences sharedPref = PreferenceManager
        		.getDefaultSharedPreferences(context);
    	// "speed_unit" is stored as a string holding an integer. "0" picks km/h, "1" picks mph,
    	// and any other number falls through to null. A non-numeric value makes parseInt throw
    	// NumberFormatException.
    	Integer index = Integer.parseInt(sharedPref.getString("speed_unit", "0"));
    	switch (index) {
    	case 0:
    		return msToKmh(speed);
    	case 1:
    		return msToMph(speed);
    	}
    	return null;
	}
	
	/**
     * Converts a duration in milliseconds to hh:mm:ss string format
     * 
     * @param   finishTime duration to be converted
     * @return  String of format hh:mm:ss
     */
    public static String formatDuration(long finishTime) {
    	// Each field is what remains after the larger unit is taken out. For 3,725,000 ms: 1 hour,
    	// then 62 minus 60 minutes, then 3725 minus 3720 seconds, giving "01:02:05". Hours are not
    	// capped at 24, so a two-day duration shows 48 or more.
    	String hms = String.format(Locale.US, "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(finishTime),
    	        TimeUnit.MILLISECONDS.toMinutes(finishTime) -  
    	        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(finishTime)),
    	        TimeUnit.MILLISECONDS.toSeconds(finishTime) - 
    	        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(finishTime))); 	
    	
    	return hms;
    }
    
    public static String formatTime(long timeInMs, String strFormat) {
		 // Calendar.getInstance uses the device's default time zone, so the pattern letters are
		 // rendered in local time.
		 Calendar calendar = Calendar.getInstance();		
		 calendar.setTimeInMillis(timeInMs);		
		 String date = DateFormat.format(strFormat, calendar).toString();
		 return date;
    }

	/**
	 * Starts the runnable on a new thread immediately and returns that thread so callers can join
	 * it or check it; an exception from the runnable ends only that thread.
	 */
	public static Thread runInThread(final Runnable runnable) {
		Thread mThread = new Thread() {
			@Override
			public void run() {
				runnable.run();
			}
		};
		mThread.start();
		return (mThread);
	}

	/**
	 * With show true, the banner is made visible, but an ad is requested only once a consent
	 * status is known. With show false, the banner is hidden and destroyed. Any exception thrown
	 * along the way is logged at debug level and not rethrown.
	 */
	public static void showAdBanner(Activity activity, boolean show) {
		try {
			ConsentStatus consentStatus = AppState.getConsentStatus();
			AdView adView = (AdView) activity.findViewById(R.id.adView);

			if (show) {
				log.debug("Reloading new adMob banner");
				adView.setVisibility(View.VISIBLE);
				// Determine whether to serve personalized ads
				if (consentStatus != null) {
					// The "npa" extra is "1" only for NON_PERSONALIZED; every other status,
					// including PERSONALIZED, sends "0".
					String npa = consentStatus == ConsentStatus.NON_PERSONALIZED ? "1" : "0";
							
					Bundle extras = new Bundle();
					extras.putString("npa", npa);
					AdRequest.Builder builder = new AdRequest.Builder();
					builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
					// The last GPS fix is attached only for personalized consent, and only when a
					// fix exists.
					if (consentStatus == ConsentStatus.PERSONALIZED && GPSTracker.getLastLocation() != null) {						
						builder.setLocation(GPSTracker.getLastLocation());
					} 
					adView.loadAd(builder.build());
				}
			} else {
				if (adView != null) {
					adView.setVisibility(View.GONE);
					adView.destroy();
				}
			}

		} catch (Exception ex) {
			log.debug("Exception: ", ex);
		}
	}

    /**
     * Takes the snapshot before any toggle below runs, so restoreCarSettings has the earlier
     * values to put back.
     */
    public static void saveAndApplyCarSettings(Context context) {
		try {
			log.debug("Change settings!");
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			WifiManager wifiManager = (WifiManager) context
					.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(context);
			// save current app state setting
			AppState.saveAutoSettingsChanged(context, true);

			SharedPreferences.Editor prefsEditor = sharedPref.edit();
			prefsEditor.putInt("audio_volume",
					audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			prefsEditor.putInt("call_volume",
					audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
			prefsEditor.putBoolean("wifi_status", wifiManager.isWifiEnabled());
			prefsEditor.putBoolean("data_status", isMobileDataEnabled(context));
			// apply writes in the background, but the preferences object already holds these
			// values in memory for any read that follows.
			prefsEditor.apply();

			log.debug("Previous music volume level: "
					+ audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			log.debug("Previous call voice level: "
					+ audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
			log.debug("Previous wifi status: " + wifiManager.isWifiEnabled());
			log.debug("Previous data status: " + isMobileDataEnabled(context));

			// Wi-Fi is only ever turned off here; its previous state was saved above.
			if (sharedPref.getBoolean("auto_wifi", Defaults.DEFAULT_AUTO_WIFI)) {
				log.debug("Shutting down WIFI...");
				wifiManager.setWifiEnabled(false);
			}

			// setMobileDataEnabled is a hidden ConnectivityManager method reached through
			// reflection. Any failure is caught here, so the volume step below still runs.
			if (sharedPref.getBoolean("auto_data", Defaults.DEFAULT_AUTO_DATA)) {
				try {
					log.debug("Turning on data...");
					Method dataMethod = ConnectivityManager.class
							.getDeclaredMethod("setMobileDataEnabled", boolean.class);
					dataMethod.setAccessible(true); // Make the method callable
					dataMethod.invoke(connectivityManager, true);
				} catch (Exception ex) {
					log.debug("Exception: ", ex);
				}
			}

			// Both streams go to the maximum reported by AudioManager; restoreCarSettings later
			// uses the saved levels.
			if (sharedPref.getBoolean("auto_volume", Defaults.DEFAULT_AUTO_VOLUME)) {
				log.debug("Setting music volume to "
						+ audioManager
								.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "...");
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
						AudioManager.FLAG_VIBRATE);
				log.debug("Setting call voice to "
						+ audioManager
								.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
						+ "...");
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL),
						AudioManager.FLAG_VIBRATE);
			}

		} catch (Exception ex) {
			log.debug("Exception: ", ex);
		}
	}

	public static void loadAdWithConsent(ConsentStatus consentStatus) {		
		String npa = consentStatus == ConsentStatus.NON_PERSONALIZED ? "1" : "0";				
		Bundle extras = new Bundle();
		extras.putString("npa", npa);
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addNetworkExtrasBundle(AdMobAdapter.class, extras).build();		
	}
    
    /**
     * Copies the whole source channel, starting at position 0, into the destination. The nested
     * finally closes the destination channel even if closing the source channel throws.
     */
    public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
        	fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
            try {
            	if (fromChannel != null) {
                	fromChannel.close();
            	}
            } finally {
                if (toChannel != null) {
                	toChannel.close();
            	}
            }
        }
    }
    
    /**
     * A missing path does nothing, and neither a false result from delete nor an exception reaches
     * the caller.
     */
    public static void deleteFile(String filePath) {
        try {

            File fdelete = new File(filePath);
            if (fdelete.exists()) {
                fdelete.delete();
            }
        } catch(Exception e){
           e.printStackTrace();
        }
    }
    
    public static void trackScreenView(String name, Activity activity) {
		// The cast requires the activity's Application to be a CarAutoApplication, or a
		// ClassCastException is thrown.
		CarAutoApplication application = (CarAutoApplication) activity.getApplication();
		Tracker mTracker = application
				.getTracker(CarAutoApplication.TrackerId.APP_TRACKER);
		// Report to the app tracker, then to Firebase
		mTracker.setScreenName(name);
		mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		logFirebaseEvent(name, activity);			
	}
    
    public static void startGpsService(final String action, final Context context) {
		startServiceWithAction(GPSTracker.class, action, context);
    }
    
    /**
     * With extended true, logs at DEBUG go to a rolling file in the data directory, and org.apache
     * loggers are limited to ERROR; with false, both are off. The file rolls at 128 KB with one
     * backup kept. Any configuration failure is swallowed, so callers never see it.
     */
    public static void configureLogging(boolean extended) {
		de.mindpipe.android.logging.log4j.LogConfigurator logConfig = new de.mindpipe.android.logging.log4j.LogConfigurator();

		try {
			logConfig.setFileName(AppState.getDataDir() + AppState.getLogFileName());
			logConfig.setRootLevel(extended ? Level.DEBUG : Level.OFF);
			logConfig.setFilePattern("%d - [%p::%C] - %m%n");
			// Set log level of a specific logger
			logConfig.setLevel("org.apache", extended ? Level.ERROR : Level.OFF);

			logConfig.setMaxBackupSize(1);
			logConfig.setMaxFileSize(128 * 1024L);
			logConfig.configure();
		} catch (Exception e) {
			
		}
	}

    /**
     * Converts meters to kilometres or miles according to "speed_unit", rounded half up to one
     * decimal. For example, 12,345 m gives 12.3 km, or 7.7 mi, since it is about 7.67 mi. Other
     * settings return null.
     */
    public static Float getDistanceInPreferredUnit(float distance, Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    	Integer index = Integer.parseInt(sharedPref.getString("speed_unit", "0"));
    	switch (index) {
    	case 0:    		
    	    return roundDouble((distance / 1000.f), 1, BigDecimal.ROUND_HALF_UP);
    	case 1:
    		return roundDouble((CarAutoUtils.metersToMiles(distance)), 1, BigDecimal.ROUND_HALF_UP);
    	}
    	return null;
	}

	/**
	 * Clears the auto-settings flag first. Then, for each of volume, Wi-Fi and mobile data, puts
	 * back the saved value only when both its auto_ and restore_ options are on. If nothing was
	 * saved, the Defaults fallbacks apply: level 10 for both volumes, off for Wi-Fi and data.
	 */
	public static void restoreCarSettings(Context context) {
		try {
			log.debug("Restore settings!");
			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			WifiManager wifiManager = (WifiManager) context
					.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// initialize change boolean and save
			AppState.saveAutoSettingsChanged(context, false);

			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(context);

			if (sharedPref.getBoolean("auto_volume", Defaults.DEFAULT_AUTO_VOLUME)
					&& sharedPref.getBoolean("restore_volume",
							Defaults.DEFAULT_RESTORE_VOLUME)) {

				log.debug("Set music volume level to : "
						+ sharedPref.getInt("audio_volume",
								Defaults.DEFAULT_AUDIO_VOLUME));
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						sharedPref.getInt("audio_volume",
								Defaults.DEFAULT_AUDIO_VOLUME),
						AudioManager.FLAG_PLAY_SOUND);

				log.debug("Set call voice level to : "
						+ sharedPref.getInt("call_volume",
								Defaults.DEFAULT_CALL_VOLUME));
				audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
						sharedPref.getInt("call_volume",
								Defaults.DEFAULT_CALL_VOLUME),
						AudioManager.FLAG_PLAY_SOUND);
			}

			if (sharedPref.getBoolean("auto_wifi", Defaults.DEFAULT_AUTO_WIFI)
					&& sharedPref.getBoolean("restore_wifi",
							Defaults.DEFAULT_RESTORE_WIFI)) {
				log.debug("Set wifi status to: "
						+ sharedPref.getBoolean("wifi_status",
								Defaults.DEFAULT_WIFI_STATUS));
				wifiManager.setWifiEnabled(sharedPref.getBoolean("wifi_status",
						Defaults.DEFAULT_WIFI_STATUS));
			}

			if (sharedPref.getBoolean("auto_data", Defaults.DEFAULT_AUTO_DATA)
					&& sharedPref.getBoolean("restore_data",
							Defaults.DEFAULT_RESTORE_DATA)) {
				try {
					log.debug("Set data status to: "
							+ sharedPref.getBoolean("data_status",
									Defaults.DEFAULT_DATA_STATUS));

					// Uses the same hidden setter as saveAndApplyCarSettings, but passes the saved
					// state rather than always true.
					Method dataMethod = ConnectivityManager.class
							.getDeclaredMethod("setMobileDataEnabled", boolean.class);
					dataMethod.setAccessible(true); // Make the method callable
					dataMethod.invoke(
							connectivityManager,
							sharedPref.getBoolean("data_status",
									Defaults.DEFAULT_DATA_STATUS));
				} catch (NoSuchMethodException ex) {
					log.debug("Exception: ", ex);
				}
			}
		} catch (Exception ex) {
			log.debug("Exception: ", ex);
		}
	}

	/**
	 * Logs an event with the given name and an empty parameter bundle; logFirebaseEventFromContext
	 * does the same from any Context.
	 */
	public static void logFirebaseEvent(String name, Activity activity) {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
		Bundle bundle = new Bundle();
		firebaseAnalytics.logEvent(name, bundle);
	}

	public static void startBluetoothService(final String action, final Context context) {
		startServiceWithAction(BluetoothService.class, action, context);
	}

	/**
	 * A null WifiManager is reported as disabled.
	 */
	public static Boolean isWifiEnabled(Context context) {
		WifiManager wifiManager = (WifiManager) context
				.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			return wifiManager.isWifiEnabled();
		} else {
			return false;
		}
	}

	public static void trackEvent(String name, Context context) {
		// Sends the same reports as trackScreenView, but from any Context; the application context
		// must be a CarAutoApplication for the cast to succeed.
		CarAutoApplication application = (CarAutoApplication) context.getApplicationContext();
		Tracker mTracker = application
				.getTracker(CarAutoApplication.TrackerId.APP_TRACKER);
		// Report to the app tracker, then to Firebase
		mTracker.setScreenName(name);
		mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		logFirebaseEventFromContext(name, context);
	}

	public static Boolean isMobileDataEnabled(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean mobileDataEnabled = true; // Assume enabled unless we catch
		// an exception below
		try {
			// The hidden getter is looked up on the manager's runtime class, so subclasses on a
			// device are searched first.
			Class cmClass = Class.forName(cm.getClass().getName());
			Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
			method.setAccessible(true); // Make the method callable
			// get the setting for "mobile data"
			mobileDataEnabled = (Boolean) method.invoke(cm);
		} catch (Exception ex) {
			// Some problem accessible private API
			log.debug("Exception: ", ex);
		}

		return mobileDataEnabled;
	}

	public static void logFirebaseEventFromContext(String name, Context context) {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
		Bundle bundle = new Bundle();
		firebaseAnalytics.logEvent(name, bundle);
	}

	public static void startGpsTracking(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);   	
	    	// "gps_update_mode" is a position in GpsMode.values(), and the chosen constant's
	    	// toString becomes the service action. A value outside that range throws
	    	// ArrayIndexOutOfBoundsException.
	    	Integer index = Integer.parseInt(sharedPref.getString("gps_update_mode", "0"));
	    	CarAutoUtils.startGpsService(GPSTracker.GpsMode.values()[index].toString(), context);
	}

	public static UnitSettings getSpeedUnitSettings(Context context) {
		UnitSettings unitSettings = new UnitSettings();
		SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(context);
    	// Starts with km/h, Km and metric, so any "speed_unit" other than "1" comes out metric
    	// here. The speed and distance helpers instead return null for unknown values.
    	String speedUnit = "Km/h";
    	String distUnit = "Km";
    	boolean metric = true;
    	Integer speedSetting = Integer.parseInt(sharedPref.getString("speed_unit", "0"));
    	switch(speedSetting) {
    	case 0:
    		speedUnit = "Km/h";
    		distUnit = "Km";
    		metric = true;
    		break;
    	case 1:
    		speedUnit = "mph";
    		distUnit = "mi";    		
    		metric = false;
    		break;
    	}
    	unitSettings.setSpeedLabel(speedUnit);
    	unitSettings.setDistanceLabel(distUnit);
    	unitSettings.setMetric(metric);
    	return unitSettings;
	}

	/**
	 * Writes the Android version, device and app version lines, then the logcat dump, to the log
	 * file name plus ".trace" in the data directory. logcat -d dumps the buffer and exits, so the
	 * read loop ends at end of stream.
	 */
	public static void dumpDiagnostics(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pInfo = null;

		try {
			pInfo = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Adds the manufacturer only when the model name does not already start with it, so a
		// model that already includes the brand is not doubled.
		if (!model.startsWith(manufacturer)) {
			model = manufacturer + " " + model;
		}

		String path = AppState.getDataDir() + AppState.getLogFileName() + ".trace";

		File logFile = new File(path);
		Process process;
		String command = "logcat -d -v time";
		// On API 15 and below, the dump is filtered to the package-name tag, dalvikvm and
		// System.err, with all other tags silenced; newer versions dump everything logcat returns.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			command = "logcat -d -v time " + context.getPackageName()
					+ ":v dalvikvm:v System.err:v *:s";
		}

		FileWriter out = null;
		InputStreamReader reader = null;
		try {
			process = Runtime.getRuntime().exec(command);
			// read the output of the dump
			reader = new InputStreamReader(process.getInputStream());
			// write the output to the file
			out = new FileWriter(logFile);

			out.write("Android version: " + Build.VERSION.RELEASE + "\n");
			out.write("Device: " + model + "\n");
			out.write("App version: "
					+ (pInfo == null ? "(null)" : pInfo.versionName) + "\n");

			// Copies in chunks of up to 10,000 chars until read returns -1.
			char[] buffer = new char[10000];
			while (true) {
				int n = reader.read(buffer, 0, buffer.length);
				if (n == -1)
					break;
				out.write(buffer, 0, n);
			}
			reader.close();
			out.close();
		} catch (IOException e) {
		} finally {
			try {
				if (out != null)
					out.close();
				if (reader != null)
					reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any failure to start the activity, such as no app handling market: URIs, shows the no_market
	 * toast and returns false.
	 */
	public static boolean openMarketPage(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ProUnlock.getUnlockPackage()));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		} catch (Exception ex) {
			Toast.makeText(context, context.getString(R.string.no_market), Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	/**
	 * Starts the service with the action from a background thread; startGpsService and
	 * startBluetoothService are its cases for their own services.
	 */
	public static void startServiceWithAction(final Class<?> service, final String action, final Context context) {
		runInThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context, service);
				intent.setAction(action);
				context.startService(intent);
			}
		});
	}

	/**
	 * True where the permissions of the type (1 storage, 2 storage and location, 3 location) are
	 * granted; otherwise, when asked to, PermissionsActivity is opened for result 18 with the type
	 * and the caller's action.
	 */
	public static boolean checkPermissions(Activity activity, int type, Integer action, boolean request) {
		// Starts as true, so a type other than 1, 2 or 3 checks nothing and returns true; type 2
		// needs location and both storage permissions.
		boolean granted = true;
		if (type == 2 || type == 3) {
			granted = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		}
		if (type == 1 || type == 2) {
			granted = granted && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
		}
		if (!granted && request) {
			Intent intent = new Intent(activity, PermissionsActivity.class);
			intent.putExtra("com.meldevex.carautobt.extra.permission.type", type);
			// The action extra is added only when given, so for a null action PermissionsActivity
			// sees no such extra.
			if (action != null) intent.putExtra("com.meldevex.carautobt.extra.permission.action", action);
			activity.startActivityForResult(intent, 18);
		}
		return granted;
	}

	public static boolean requestPermission(Activity activity, int type, int action, boolean request) {
		// The int action is boxed and never null, so this path always sends the action extra.
		return checkPermissions(activity, type, action, request);
	}

	public static void startMainActivity(Context context) {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes activities above
		// it instead of stacking a new copy; NEW_TASK allows the start from a non-activity
		// context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	public static int getScreenWidth(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Opens the store page of the unlock app; false where no app could show it.
	 */
	public static boolean openAdsFreeApp(Context context) {
		return openMarketPage(context);
	}

	public static void showMessage(Activity activity, String message) {
		Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The notification of the app's foreground services, on their own channel from Android O.
	 */
	public static Notification buildNotification(Context context) {
		String channel = "carautobt";
		// Channels exist only from API 26. Creating a channel whose id already exists updates it
		// rather than adding a second one, so calling this on every build does not multiply
		// channels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(channel,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		return new NotificationCompat.Builder(context, channel)
				.setSmallIcon(R.drawable.icon_steering_wheel)
				.setContentTitle(context.getString(R.string.app_name))
				.setOngoing(true)
				.build();
	}

	/**
	 * An activity start for the action, resolved among this app's activities.
	 */
	public static PendingIntent createPendingIntent(Context context, String action) {
		Intent intent = new Intent(action);
		intent.setPackage(context.getPackageName());
		// With request code 0 and FLAG_UPDATE_CURRENT, calls with the same action resolve to one
		// shared PendingIntent.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
