/*
 * Shows where the car is parked relative to the user on two swipeable pages: a map page with
 * parking and user markers, and a radar page with GPS diagnostics. onCreate loads the saved
 * parking coordinates from default shared preferences into static fields. onResume starts a
 * pedestrian-mode GPS service, directly or once fine location is granted, and the activity passes
 * refresh broadcasts on to that service as reload requests. Each page fragment listens for
 * location, GPS status, orientation and refresh broadcasts and redraws from GPSTracker's current
 * fix. The parking position, last fix, markers and preferences live in static fields that the
 * activity and its fragments share. An unlock check starts at creation, and its answer arrives in
 * onActivityResult.
 */
package com.meldevex.carautobt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.custom.RadarView;
import com.meldevex.carautobt.services.GPSTracker;
import com.meldevex.carautobt.unlock.GeoMath;
import com.meldevex.carautobt.unlock.OrientationSensor;
import com.meldevex.carautobt.unlock.ProUnlock;
import com.meldevex.carautobt.unlock.model.GpsFix;
import com.meldevex.carautobt.unlock.model.UnitSettings;
import com.meldevex.carautobt.widgets.LocatorWidget;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Logger;

//GPS Vehicle Locator based on GoogleMaps API
public class LocatorActivity extends AppCompatActivity {
	/**
	 * Saved parking coordinates, 0.0 when nothing has been stored. onCreate parses them from
	 * preferences and saveParkingLocation overwrites them; both pages read them for the marker,
	 * the radar target and the distance.
	 */
	private static double parkingLatitude = 0.0, parkingLongitude = 0.0;
	/**
	 * Title of the parking marker. onCreate sets it to the service_not_available text, and
	 * updateMapPosition geocodes again for as long as it still equals that text.
	 */
	private static String parkingAddress = null;
	/**
	 * Latest fix from GPSTracker, fetched again just before each use, so any reader may overwrite
	 * it.
	 */
	private static GpsFix gpsFix = null;
	/**
	 * Static so that updateMapPosition can remove the previous markers before adding new ones.
	 * While parkingMarker is null, the next map update also re-centres the camera on the parking
	 * spot.
	 */
	private static Marker userMarker = null,
			parkingMarker = null;
	/**
	 * Assigned in onCreate and again in each fragment's onCreateView; both use the default
	 * preferences, so they refer to the same store.
	 */
	private static SharedPreferences prefs = null;
	/**
	 * Created in onCreate, registered in onResume and unregistered in onPause.
	 */
	private static OrientationSensor sensorListener = null;
	private static final Logger log = Logger.getLogger(LocatorActivity.class);
	static int uid = android.os.Process.myUid();
	/**
	 * Byte counters for this app's uid, read once when the class loads and converted to KB by
	 * integer division: 2,560,000 bytes gives 2500.
	 */
	static final long uidTxKb = TrafficStats.getUidTxBytes(uid) / 1024;
	static final long uidRxKb = TrafficStats.getUidRxBytes(uid) / 1024;
	private Context appContext = null;
	LocatorActivity.SectionsPagerAdapter pagerAdapter; 
	/**
	 * Set when the user taps the store button in the unlock dialog. onResume clears it and reruns
	 * the unlock check once, after the user returns. stopAndExit resets it.
	 */
	private static boolean unlockPending = false;  
	/**
	 * Per-instance field, so a newly created activity will ask for location permission again.
	 */
	private boolean locationDenied = false;
	ViewPager pager;
	/**
	 * Registered in onCreate and unregistered in onDestroy. The same refresh broadcast also
	 * reaches the fragments' receivers, which redraw.
	 */
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		//Receive activity refresh requests.
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				log.debug("onReceivedIntent: " + action);	  
				// compareTo returns 0 only for an exact match. A null action throws, and the catch
				// below logs it.
				if (action.compareTo("com.meldevex.carautobt.app.refresh") == 0) {
					//call service to refresh location
					CarAutoUtils.startGpsService(GPSTracker.reloadServiceAction, appContext);
				}
			} catch(Exception e) {
				log.debug("Exception: ", e);
			}
		}
	};
	
	/**
	 * The enum constant's string is passed as the service action, which selects pedestrian
	 * tracking.
	 */
	private void startPedestrianService(Context c) {
		CarAutoUtils.startGpsService(GPSTracker.GpsMode.PEDESTRIAN.toString(), c);
	}
	
	private IntentFilter createRefreshFilter() {
		final IntentFilter theFilter = new IntentFilter();
		theFilter.addAction("com.meldevex.carautobt.app.refresh");
		return theFilter;
	}
	
	/**
	 * One broadcast drives both the service reload, through refreshReceiver, and the page redraws,
	 * through each fragment's gpsReceiver.
	 */
	private void sendRefreshBroadcast() {
		Intent intent = new Intent("com.meldevex.carautobt.app.refresh");
		sendBroadcast(intent);
	}
	
	/**
	 * Saves the current fix as the new parking spot. It writes the coordinates and altitude as
	 * strings, a readable time and epoch milliseconds, then updates the static coordinates and
	 * address, refreshes the widgets and broadcasts a refresh.
	 */
	private void saveParkingLocation() {
		String parkingTime;
		gpsFix = GPSTracker.getLocationData();
		// The pattern letters kk give hours from 1 to 24, so midnight prints as 24.
		SimpleDateFormat dateFmt = new SimpleDateFormat("EEE dd MMM @ kk:mm", Locale.getDefault());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("gps_latitude", String.valueOf(gpsFix.getLatitude()));
		// Longitude is stored under the key "gps_longitude" and read back under that same key in
		// onCreate, the dashboard and the widget, so all places must change together.
		editor.putString("gps_longitude", String.valueOf(gpsFix.getLongitude()));
		// Altitude is kept under the key "0".
		editor.putString("0", String.valueOf(gpsFix.getAltitude()));
		parkingTime = dateFmt.format(new Date());
		editor.putString("parking_time", parkingTime);
		// Epoch milliseconds as a string, stored next to the formatted parking_time that the info
		// dialog shows.
		editor.putString("park_time", String.valueOf(System.currentTimeMillis()));
		// commit writes synchronously and returns only after the write, before the static fields
		// and the widgets are updated.
		editor.commit();
		parkingLatitude = gpsFix.getLatitude();
		parkingLongitude = gpsFix.getLongitude();
		// The address is resolved here on the calling thread. The map shows it as the marker title
		// on its next updateMapPosition.
		parkingAddress = GPSTracker.geocodeAddress(parkingLatitude, parkingLongitude, appContext);
		LocatorWidget.refreshWidgets(this);
		sendRefreshBroadcast();
	}
	
	//Exit application stopping the GPS Service
	private void stopAndExit() {
		// Sends the stop action to the GPS service. Back, the Exit menu item and the Close button
		// of the unlock dialog all end up here.
		CarAutoUtils.startGpsService(GPSTracker.stopServiceAction, LocatorActivity.this);
		unlockPending = false;
		// Clearing the markers makes the next map load recreate them and re-centre the camera.
		parkingMarker = null;
		userMarker = null;
		finish();
	}
	
	//Diagnostic Info Dialog
	public void showInfoDialog() {
		try {
			gpsFix = GPSTracker.getLocationData();
			PackageManager manager = this.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
		    String version=info.versionName;
		    String message;
		    String accuracyStr;
		    String altitudeStr;
		    // Falls back to the not_available text when no parking time has been saved.
		    String timeStr = prefs.getString("parking_time", getString(R.string.not_available));
			if(CarAutoUtils.getSpeedUnitSettings(this).isMetric()){
				// The int cast truncates: an accuracy of 12.9 shows as "12 m". In imperial mode
				// the value is converted to feet first and then truncated.
				accuracyStr = String.format(Locale.US, "%d m", (int)(gpsFix.getAccuracy()));
				altitudeStr = String.format(Locale.US, "%d m",(int) gpsFix.getAltitude());
			}else{
				accuracyStr = String.format(Locale.US, "%d ft", (int) CarAutoUtils.metersToFeet(gpsFix.getAccuracy()));
				altitudeStr = String.format(Locale.US, "%d ft", (int) CarAutoUtils.metersToFeet(gpsFix.getAltitude()));
			}
		    // The arguments fill infoMsg2 in this order: status, latitude, longitude, altitude,
		    // satellites in fix, satellites in view, accuracy, extra info, parking time. The
		    // resource's placeholders must follow that order.
		    message = String.format(getString(R.string.infoMsg2),
            		gpsFix.getStatus().toUpperCase(Locale.US), 
            		gpsFix.getLatitude(), gpsFix.getLongitude(),
            		altitudeStr,
            		gpsFix.getSatellitesInFix(), gpsFix.getSatellitesInView(), 
            		accuracyStr,	                		
            		gpsFix.getExtraInfo(),
            		timeStr);
            
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
            dlgBuilder.setTitle(String.format("%s - v%s", getString(R.string.app_name), version))
            	.setIcon(R.drawable.icon_app_main)
                .setMessage(message)
                .setCancelable(true)
                .setNegativeButton(getString(R.string.close) , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
            AlertDialog infoDialog = dlgBuilder.create();
            infoDialog.show();
            //Change message text size
            TextView messageView = (TextView) infoDialog.findViewById(android.R.id.message);
            messageView.setTextSize(15);
		} catch (PackageManager.NameNotFoundException e) {
			log.debug("Exception: ", e);
		}		
			
	}
	
	//Save parking location
	public void confirmParkingUpdate() {
		// Asks before overwriting the saved spot. Yes saves the current fix and broadcasts a
		// refresh; Cancel only dismisses the dialog.
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(getString(R.string.confirm_alert_title));
		dlgBuilder.setMessage(getString(R.string.confirm_alert_msg));
        dlgBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface
        		.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    	saveParkingLocation();                    	
                    	sendRefreshBroadcast();
                    }
                });
    	dlgBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface
    			.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

    	AlertDialog confirmDialog = dlgBuilder.create();
    	confirmDialog.show();
        //Change message text size
        TextView messageView = (TextView) confirmDialog.findViewById(android.R.id.message);
        messageView.setTextSize(15);
	}
	
	//Unlock Plus functionality
	public void showUnlockDialog() {		
			// The dialog cannot be cancelled, so the user must either open the store page or
			// close, which stops the service and finishes the activity.
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
			dlgBuilder.setTitle(getString(R.string.unlock_alert_title));
			dlgBuilder.setIcon(R.drawable.icon_man_key);
	    	dlgBuilder.setMessage(getString(R.string.unlock_alert_msg));
	        dlgBuilder.setCancelable(false);
	        dlgBuilder.setPositiveButton(getString(R.string.market), new DialogInterface
	        		.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	try {
	                    		// Builds a market: URI for the unlock package. If no app can
	                    		// handle it, startActivity throws and a toast is shown instead.
	                    		Intent i = new Intent(Intent.ACTION_VIEW, Uri
	                    					.parse("market://details?id="
	                    							+ ProUnlock.getUnlockPackage()));
	                    		startActivity(i);                    				                    		
	                    	} catch(Exception e) {
	                    		Toast.makeText(getBaseContext(), getString(R.string.no_market), 
	    	               				   Toast.LENGTH_SHORT).show();
	                    		log.debug("Exception: ", e);
	                    	}
	                    	// Set even when opening the store failed, so the next onResume still
	                    	// reruns the unlock check.
	                    	unlockPending = true;
	                    	dialog.cancel();
	                    }
	                });
	    	dlgBuilder.setNegativeButton(getString(R.string.close), new DialogInterface
	    			.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	stopAndExit();
	                    }
	                });

	    	AlertDialog unlockDialog = dlgBuilder.create();
	    	unlockDialog.show();
	        //Change message text size
	        TextView messageView = (TextView) unlockDialog.findViewById(android.R.id.message);
	        messageView.setTextSize(15);
	}
	
	/**
	 * Handles the unlock check's answer. The app counts as unlocked only if resultCode is
	 * RESULT_OK, requestCode is 55 and the response extra equals ProUnlock.getCheckCode(). Any
	 * other combination, including any other request code, stores false and shows the unlock
	 * dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String response = null;
		boolean proIsUnlocked = false;
		if(resultCode == RESULT_OK && requestCode == 55) {
			Bundle extras = data.getExtras();
			if(extras != null) {
				response = extras.getString("carautobt.unlock.response.code");
				if(response != null && 
			     		response.compareTo(ProUnlock.getCheckCode()) == 0) {
					proIsUnlocked = true;
				}
			}    		
	    }
		// The outcome is stored every time, so a failed check also records the locked state.
		ProUnlock.setProUnlocked(this, proIsUnlocked);		
		if(!proIsUnlocked) {
			showUnlockDialog();
		}
	}
	//Stop the GPS service and exit when back key is pressed
	@Override
	public void onBackPressed() {
		// Back stops the GPS service and finishes, rather than leaving tracking running.
		stopAndExit();
	}
	
	/**
	 * Loads the preferences first, because the parking coordinates are parsed from them. The
	 * coordinates and the placeholder address are set before the pager gets its adapter, because
	 * the page fragments read these statics when they build their views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		log.debug("onCreate");
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_locator);
		CarAutoUtils.trackScreenView("LocatorActivity", this);
		appContext = this;
		prefs = PreferenceManager.
				getDefaultSharedPreferences(this);
		parkingAddress = getString(R.string.service_not_available);
		// The stored strings are parsed back into doubles; a missing key yields 0.0.
		parkingLatitude = Double.parseDouble(prefs.getString("gps_latitude", 
				"0.0"));
		parkingLongitude = Double.parseDouble(prefs.getString("gps_longitude", 
				"0.0"));
		sensorListener = new OrientationSensor(appContext);
		registerReceiver(refreshReceiver, createRefreshFilter());
	    // Create the adapter that will return a fragment for each of the
	    // sections of the activity.
	    pagerAdapter = new LocatorActivity.SectionsPagerAdapter(this.getSupportFragmentManager());
	    // Set up the ViewPager with the sections adapter.
	    pager = (ViewPager) findViewById(R.id.pager);
	    // Attaching the adapter lets the pager create the two page fragments through getItem.
	    pager.setAdapter(pagerAdapter);
	    //Unlock check
	    ProUnlock.startUnlockCheckMode(this, false);		    	
	 }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_locator, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		// Matches the registration done in onCreate.
		unregisterReceiver(refreshReceiver);
		super.onDestroy();
	}
	
	/**
	 * Takes a View so it can serve as a click handler that opens the options menu.
	 */
	public void onMenuButtonClick(View view) {
		openOptionsMenu();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every id, including ids that match no case.
		int id = item.getItemId();
		switch(id) {
			case R.id.action_info: showInfoDialog(); break;
			case R.id.action_refresh: sendRefreshBroadcast();break;
			case R.id.action_exit: stopAndExit(); break;
			case R.id.action_update_parking: confirmParkingUpdate(); break;
		}
		return true;
	}
	@Override
	protected void onPause() {
		//Sensor changes handling 
		if(sensorListener != null) {			
			// Stops orientation updates while the screen is not visible; onResume registers them
			// again.
			sensorListener.unregister();				
		}
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Request for Android M and >
    	if (requestCode == 2) {
    		// An empty grant array, as when the request is interrupted, is handled as a denial.
    		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    			// start the GPS tracker
    			startPedestrianService(this);
    		}
    		else {
    			// Recording the denial stops onResume from requesting the permission again on
    			// every resume.
    			locationDenied = true;
    			Toast.makeText(this, getString(R.string.noLocationPermission), Toast.LENGTH_SHORT).show();
    			log.debug(getString(R.string.noLocationPermission));
    		}
    	}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Runs on each resume, so the pedestrian service start is sent again every time the screen
	 * returns, as long as location is granted or the Android version is below 6.0.
	 */
	@Override
	protected void onResume() {	
		//Sensor changes handling 
		sensorListener.register();				
		
    	// check permission for Android 6.0 and above
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
    		// Request code 2 is matched in onRequestPermissionsResult; the fragment uses 3 so the
    		// two results stay apart. After a denial it is not asked again on this screen.
    		if (!locationDenied) requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    	}
    	else {
	        // Start pedestrian tracking service
	        startPedestrianService(this);    			
    	}
    	//Upgrade to Unlock Plus if pending
        if(unlockPending) {
        	// Cleared before the check starts, so the check runs once for each store visit.
        	unlockPending = false;
        	ProUnlock.startUnlockCheck(this);
        }
		super.onResume();	
	}
	
	// Fragment - Map/Radar section.
	   
    public static class LocatorPageFragment extends Fragment {
    	/**
    	 * Set from the speed unit setting when the view is created; it chooses between metres and
    	 * feet for every displayed value.
    	 */
    	private UnitSettings units = null;
    	/**
    	 * 1 for the map page and 2 for the radar page, read from the fragment arguments. Each page
    	 * inflates only its own subset of the view fields below, so the others stay null.
    	 */
    	private int sectionNumber;
    	private View rootView;
    	private GoogleMap googleMap;
    	private TextView gpsPosView = null,
    	  		statusView = null,
    	  		satsView = null,
    	  		satsInFixView = null,
    	  		distanceView = null,
    	  		altitudeView = null,
    	  		precisionView = null;
    	private RadarView radarView;
    	/**
    	 * Prevents registering gpsReceiver twice when onResume runs again without a pause in
    	 * between.
    	 */
    	private boolean receiverRegistered = false;
		
    	// Orientation sensor handling 
  	    private void rotateCamera(float azimuth) {
	    	// Keeps the current target, zoom and tilt and replaces only the bearing with the
	    	// sensor azimuth. moveCamera applies the change without animation.
	    	CameraPosition currentPlace = googleMap.getCameraPosition();
	        LatLng target = currentPlace.target;
	        float tilt = currentPlace.tilt;
	        float zoom = currentPlace.zoom;
	        CameraPosition newPlace = new CameraPosition(target, zoom, tilt, azimuth);
	        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newPlace));
	    }
  	  
    	//Zoom to parking and user position bounds
	    private void zoomToBounds(final LatLngBounds bounds) {	    
	    	// A bounds camera update needs the layout to have been measured, so the move waits for
	    	// the next global layout of locatorLayout. The listener removes itself first so that
	    	// it fires only once. The pre-Jelly Bean branch uses the older, deprecated method
	    	// name.
	    	try {
	    		final RelativeLayout layout = (RelativeLayout) getActivity()
	    				.findViewById(R.id.locatorLayout);
	    		ViewTreeObserver vto = layout 
	                    .getViewTreeObserver(); 
	            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
	                @SuppressLint("NewApi")
					@SuppressWarnings("deprecation")
	                @Override 
	                public void onGlobalLayout() { 
	                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) { 
	                        layout.getViewTreeObserver() 
	                                .removeGlobalOnLayoutListener(this); 
	                    } else { 
	                        layout.getViewTreeObserver() 
	                                .removeOnGlobalLayoutListener(this); 
	                    } 
	                    // 120 pixels of padding keep both markers away from the map's edges.
	                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 120)); 
	                } 
	            });
	    	} catch(Exception e) {
		    	log.debug("Exception: ", e);
		    }
	    }

	    /**
	     * Requests the map only once, while googleMap is null. The callback stores the map, turns
	     * on the my-location layer and draws the markers.
	     */
	    private void initMap() {
			try {
				if(googleMap == null) {
					((SupportMapFragment) getChildFragmentManager()
						.findFragmentById(R.id.map))
						.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap map) {
								googleMap = map;
								if(googleMap == null) {
									log.debug("Calling MapsInitializer...");
									// MapsInitializer runs only when the callback delivers a null
									// map.
									MapsInitializer.initialize(LocatorPageFragment.this.getActivity());
								}
								enableMyLocation();
								updateMapPosition();
							}
						});
				}
			} catch(Exception e) {
				log.debug("Exception: ", e);
			}
		}
    	
    	/**
         * Enables the My Location layer if the fine location permission has been granted.
         */
        private void enableMyLocation() {
            // 1. Request the location permission if it has not been granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
            		ContextCompat.
            		checkSelfPermission(this.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 3 is answered in this fragment's onRequestPermissionsResult, which
                // calls enableMyLocation again after a grant.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        3);
                return;
            }
            // 2. Otherwise, enable the my location layer
            googleMap.setMyLocationEnabled(true);
        }

        
    	//Update diagnostic Info in fragment#2
	    private void updateFixInfo() {
		    // Refreshes the radar page. The last raw location goes to the radar, then the
		    // distance, precision, altitude, status and satellite counts are redrawn from the
		    // current fix.
		    try {    			    
			    Location lastKnownLoc = GPSTracker.getLastLocation();
			    if(lastKnownLoc != null) {
			    	radarView.onLocationChanged(lastKnownLoc);
			    }
			    gpsFix = GPSTracker.getLocationData();
		    	if(gpsFix != null) {
		    		// The haversine result is truncated to whole metres: 57.8 gives 57 m. In
		    		// imperial mode those 57 whole metres are then converted to feet and truncated
		    		// again.
		    		Integer parkingDistance = (int)CarAutoUtils.
			    			haversineDistance(gpsFix.getLatitude(), gpsFix.getLongitude(), 
			    					parkingLatitude, parkingLongitude);	
		    		 		
		    		if(units.isMetric()){
		    			//all values in meters
		    			precisionView.setText(String.format(Locale.US, "%d m",(int)gpsFix.getAccuracy()));
		    			altitudeView.setText(String.format(Locale.US, "%d m",(int)gpsFix.getAltitude()));
		    			distanceView.setText(String.format(Locale.US, "%d m",parkingDistance));
			    	}else{
			    		//all values in feet
			    		precisionView.setText(String.format(Locale.US, "%d ft",(int)CarAutoUtils.metersToFeet(gpsFix.getAccuracy())));
			    		altitudeView.setText(String.format(Locale.US, "%d ft",(int)CarAutoUtils.metersToFeet(gpsFix.getAltitude())));
			    		distanceView.setText(String.format(Locale.US, "%d ft",(int)(CarAutoUtils.
			    				metersToFeet((double)parkingDistance))));
			    	}	    				
		    		statusView.setText(gpsFix.getStatus().toUpperCase(Locale.US));	    		
		    		satsInFixView.setText(String.valueOf(gpsFix.getSatellitesInFix()));
		    		satsView.setText(String.valueOf(gpsFix.getSatellitesInView()));
		    	}   
		    } catch(Exception e) {
		    	log.debug("Exception: ", e);
		    }
	    }
	    
        //Reposition Google Maps shown position/bounds
        private void updateMapPosition() {
    	    try {
    	    	log.debug("updatePositionInfo");
    	    	gpsFix = GPSTracker.getLocationData();
    	    	if(googleMap != null) {    	    		
    	    		// The address still equals the placeholder from onCreate, so geocoding is
    	    		// tried again.
    	    		if(parkingAddress.compareTo(this.getString(R.string.service_not_available)) == 0) {
    	    			parkingAddress = GPSTracker.
	    	    				geocodeAddress(parkingLatitude, parkingLongitude, this.getContext());
    	    		}
    	    		LatLng parkingPos = new LatLng(parkingLatitude, parkingLongitude);
    	    		if(parkingMarker != null) {
    	    			parkingMarker.remove();
    	    		} else {
    	    			// Runs only while no parking marker exists, which is the first draw after
    	    			// launch or after stopAndExit. It centres on the spot at zoom 16 and then
    	    			// animates to zoom 16 over 2000 ms.
    	    			googleMap.moveCamera(CameraUpdateFactory.
    	    					newCameraPosition(new CameraPosition(parkingPos, 16, 0, 0)));
    	    			googleMap.animateCamera(CameraUpdateFactory.zoomTo(16.0F), 2000, null);    	        	      	    	    	    	        	    
    	    		}
    	        	parkingMarker = googleMap.addMarker(new MarkerOptions().
    		        	    position(parkingPos));
    	        	parkingMarker.setTitle(parkingAddress);
    	        	if (gpsFix != null) {
    	        		gpsPosView.setText(gpsFix.getPositionText());
    	        		Integer parkingDistance = (int)CarAutoUtils.
    			    			haversineDistance(gpsFix.getLatitude(), gpsFix.getLongitude(), 
    			    					parkingLatitude, parkingLongitude);	
    	        		if(units.isMetric()) {
    	        			//all values in meters
    		    			distanceView.setText(String.format(Locale.US, "%d m", parkingDistance));
    		    			precisionView.setText(String.format(Locale.US, "%d m",(int)gpsFix.getAccuracy()));
    		    		} else {
    		    			//all values in feet
    		    			parkingDistance = (int)CarAutoUtils.metersToFeet((double)parkingDistance);
    		    			distanceView.setText(String.format(Locale.US, "%d ft", parkingDistance));
    		    			precisionView.setText(String.format(Locale.US, "%d ft",
    		    					(int)CarAutoUtils.metersToFeet(gpsFix.getAccuracy())));
    		    		}
    		    		statusView.setText(gpsFix.getStatus().toUpperCase(Locale.US));
    		    		satsView.setText(String.format(Locale.US, "%d/%d",
    		    				gpsFix.getSatellitesInFix(),
    		    				gpsFix.getSatellitesInView()));
    		    		//Update user marker icon at new location
    		    		LatLng gpsPos = new LatLng(gpsFix.getLatitude(), 
    		    				gpsFix.getLongitude());
    		    		if(userMarker != null) {
    		    			userMarker.remove();
    		    		}
    		    		//set icon according to position/accuracy
    		    		if(parkingDistance > 6) {
    		    			parkingMarker.setIcon(BitmapDescriptorFactory.
    	        	    				fromResource(R.drawable.icon_car_marker));
        		    		userMarker = googleMap.addMarker(new MarkerOptions().
        	        	    		position(gpsPos));
        		    		// With fewer than 3 satellites in the fix the user marker shows the
        		    		// undecided icon; with 3 or more it shows the walking icon.
        		    		if(gpsFix.getSatellitesInFix() < 3) {
        		    			userMarker.setIcon(BitmapDescriptorFactory.
        			    				fromResource(R.drawable.icon_man_undecided));
        		    		}
        		    		else {
        		    			userMarker.setIcon(BitmapDescriptorFactory.
        			    				fromResource(R.drawable.icon_man_walking));	    		    			
        		    		}
        		    		    		        	    		
        	        	} else {        	        		
        	        		parkingMarker.setIcon(BitmapDescriptorFactory.
        	        				fromResource(R.drawable.icon_man_car));
        	        	}
    		    		//adjust bounds
    		    		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
    	        	    boundsBuilder.include(parkingPos);
    	    	    	boundsBuilder.include(gpsPos);
    	    	    	LatLngBounds bounds = boundsBuilder.build();
    	    	    	zoomToBounds(bounds);    	    	    	
    	        	} else {
    	        		//set parking position icon
    	        		parkingMarker.setIcon(BitmapDescriptorFactory.
    	        				fromResource(R.drawable.icon_car_marker));    	        				    	        		
    	        	}	    	        	
    	    	}
    	    } catch(Exception e) {
    	    	log.debug("Exception: ", e);
    	    }
        }
        
      //Location changed filter
        private IntentFilter createGpsFilter() {
    		final IntentFilter theFilter = new IntentFilter();
    		theFilter.addAction("com.meldevex.carautobt.location.changed");
    		theFilter.addAction("com.meldevex.carautobt.app.refresh");
    		theFilter.addAction("com.meldevex.carautobt.orientation.changed");
    		theFilter.addAction("com.meldevex.carautobt.gps.changed");
    		return theFilter;
    	}
        
      //Listen to various changes in location/GPS Status/Orientation 
	  	BroadcastReceiver gpsReceiver = new BroadcastReceiver() {	
	  		@Override
			public void onReceive(Context context, Intent intent) {
			    try {
			    	// The section number is read again from the arguments, which onCreateView also
			    	// reads.
			    	sectionNumber = getArguments().getInt("section_number");
			    	String action = intent.getAction();
			    	if ( action.compareTo("com.meldevex.carautobt.app.refresh") == 0 ||
			    			action.compareTo("com.meldevex.carautobt.location.changed") == 0) {
			    		gpsFix = GPSTracker.getLocationData();
			    		if(sectionNumber == 1) {
			    			updateMapPosition();
			    		} else {
			    			updateFixInfo();
			    		}
			    	} else if(action.compareTo("com.meldevex.carautobt.gps.changed") == 0) {
			    		// Missing extras default to 0.
			    		int satsInView = intent.getIntExtra("satellites", 0);
		    			int satsInFix = intent.getIntExtra("satellitesInFix", 0);
		    			int gpsStatus = intent.getIntExtra("status", 0);
		    			if(sectionNumber == 1) {
		    				satsView.setText(String.format(Locale.US, "%d/%d",
	        	    				satsInFix,
	        	    				satsInView));
		    			} else {
		    				satsInFixView.setText(String.valueOf(satsInFix));
		    				satsView.setText(String.valueOf(satsInView));
		    				// The status text comes from the static gpsFix, not from the intent.
		    				// Only the status code and the extras come from the broadcast.
		    				radarView.onStatusChanged(gpsFix.getStatus().toUpperCase(Locale.US), 
		    						gpsStatus, intent.getExtras());
		    			}
			    	} else if(action.compareTo("com.meldevex.carautobt.orientation.changed") == 0) {
			    		float azimuth = intent.getFloatExtra("azimuth", 0);
			    		if(sectionNumber == 1) {
			    			rotateCamera(azimuth);	
			    		} else {
			    			// The azimuth is passed as a one-element values array, with 0 as the
			    			// sensor type argument.
			    			radarView.onSensorChanged(0, new float[] { azimuth});
			    		}
			    	}
			    } catch(Exception e) {
			    	log.debug("Exception: ", e);
			    }
			    
	  		}
	   };
	   
	   	/**
	   	 * Inflates the layout for this fragment's section and keeps references to the views it
	   	 * will update. For any section other than 1 or 2, rootView stays as it was, null on a new
	   	 * fragment, so no view is shown. Exceptions are logged, and the method returns whatever
	   	 * rootView holds at that point.
	   	 */
	   	@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
			
			//Fragment section handling
	    	sectionNumber = getArguments().getInt("section_number");
	    	prefs = PreferenceManager.
					getDefaultSharedPreferences(getActivity().getBaseContext());
	    	units = CarAutoUtils.getSpeedUnitSettings(getActivity());
			try {
				switch(sectionNumber) {
				 	case 1: 
				 		rootView = inflater.inflate(R.layout.fragment_map, container, false);
				 		gpsPosView = (TextView)rootView.findViewById(R.id.gpsPos);
				 		gpsPosView.setText(this.getString(R.string.service_not_available));
				 		distanceView = (TextView)rootView.findViewById(R.id.distanceText);
				 		statusView = (TextView)rootView.findViewById(R.id.statusText);
				 		precisionView = (TextView)rootView.findViewById(R.id.precisionText);
				 		satsView = (TextView)rootView.findViewById(R.id.satsText);
				 		// For section 1 the map is requested here; drawing starts when the map
				 		// callback fires.
				 		initMap();
				 		break;
				 	case 2:
				 		rootView = inflater.inflate(R.layout.fragment_radar, container, false);
				 		// The digital-style font is loaded from assets each time this view is
				 		// created and applied to every label and value.
				 		Typeface type = Typeface.createFromAsset(getActivity().getAssets(),"DS-DIGIB.TTF");
				 		TextView staticText = (TextView)rootView.findViewById(R.id.statusLabel);
				 		staticText.setTypeface(type);
				 		statusView = (TextView)rootView.findViewById(R.id.statusText);
				 		statusView.setTypeface(type);
				 		staticText = (TextView)rootView.findViewById(R.id.altitudeLabel);
				 		staticText.setTypeface(type);
				 		altitudeView = (TextView)rootView.findViewById(R.id.altitudeText);
				 		altitudeView.setTypeface(type);
				 		staticText = (TextView)rootView.findViewById(R.id.precisionLabel);
				 		staticText.setTypeface(type);
				 		precisionView = (TextView)rootView.findViewById(R.id.precisionText);
				 		precisionView.setTypeface(type);
				 		staticText = (TextView)rootView.findViewById(R.id.satsLabel);
				 		staticText.setTypeface(type);
				 		satsView = (TextView)rootView.findViewById(R.id.satsText);
				 		satsView.setTypeface(type);
				 		staticText = (TextView)rootView.findViewById(R.id.satsInFixLabel);
				 		staticText.setTypeface(type);
				 		satsInFixView = (TextView)rootView.findViewById(R.id.satsInFixText);
				 		satsInFixView.setTypeface(type);
				 		distanceView = (TextView)rootView.findViewById(R.id.distance);
				 		distanceView.setTypeface(type);
				 		//Radar View initialization
				 		radarView = (RadarView)rootView.findViewById(R.id.radar);
				 		radarView.setUseMetric(units.isMetric());
				 		//Scale parking lat/lon to integer radar coordinates
				 		int targetLat = (int)(parkingLatitude * GeoMath.scale);
				 		int targetLon = (int)(parkingLongitude * GeoMath.scale);
						radarView.setTarget(targetLat, targetLon);
						radarView.setDistanceView(distanceView);
				 		break;
				 	default: break;
				}
			} catch(Exception e) {
				log.debug("Exception: ", e);
			}
			
			return rootView;
	    }
	   	
	   	//Handle permission results
	   	@Override
    	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    		// Request for Android M and >
    		if (requestCode == 3) {
    			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
    				// enable my location option on map
    				enableMyLocation();
    			}
    			else {
    				Toast.makeText(this.getActivity(), getString(R.string.noLocationPermission),
    						Toast.LENGTH_SHORT).show();
    				log.debug(getString(R.string.noLocationPermission));
    			}
    		}
    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
   	
	   	//Pagers Management
	   	@Override
	   	public void onResume() {	    		
	   		sectionNumber = getArguments().getInt("section_number");
	   		log.debug("onResume page: " + sectionNumber);
	   		if(!receiverRegistered) {
	   			this.getActivity().registerReceiver(gpsReceiver, 
	        			createGpsFilter());
	        	receiverRegistered = true;
	        }
	   		switch(sectionNumber) {
	   			case 1: updateMapPosition(); break;
	   			case 2: radarView.start(); updateFixInfo(); break;
	   			default: break;
	   		}
	   		super.onResume();
	   	}	 
	   	@Override
	   	public void onPause() {	
	   		sectionNumber = getArguments().getInt("section_number");
	   		log.debug("onPause page: " + sectionNumber);
	   		try {
	   			if(receiverRegistered && gpsReceiver != null) {
	   				this.getActivity().unregisterReceiver(gpsReceiver);
	   				receiverRegistered = false;
	   			}
	   			//Sensor changes handling 
	   			if(sectionNumber == 2) {
	   				radarView.stop();
	   			}
	   		} catch(Exception e) {
	  	    	log.debug("Exception: ", e);
	  	    }   
	   		super.onPause();	
	    }
	   	
    }
    
    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

       
        /**
         * Builds the two pages on demand from the activity's fragment manager.
         */
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called to instantiate the fragment for the given page.
            // Return a LocatorPageFragment (defined as a static inner class above).
            Fragment fragment = new LocatorActivity.LocatorPageFragment();
            Bundle args = new Bundle();
            // Pager positions start at 0 and section numbers at 1: position 0 is the map page and
            // position 1 is the radar page.
            args.putInt("section_number", position + 1);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * The pager has two pages, map and radar.
         */
        @Override
        public int getCount() {
            //We have just 2 pages: maps and radar
        	return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the device's default locale.
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_locator_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_locator_section2).toUpperCase(l);
            }
            // Returned for any position other than 0 or 1, which a count of 2 does not produce.
            return getString(R.string.title_section3).toUpperCase(l);
        }
    }
	
}
