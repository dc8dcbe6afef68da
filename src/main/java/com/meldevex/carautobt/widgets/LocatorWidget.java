/*
 * Shows a home-screen widget with the saved parking spot's address, date and time. buildViews
 * reads latitude, longitude and park time as strings from the default shared preferences, geocodes
 * the coordinates to an address and formats the time twice. Both update paths call it: onUpdate
 * runs when the system updates each widget id, and the static refreshWidgets can be called to
 * repaint all placed instances. Exceptions are caught and only logged at debug level, so a failed
 * build pushes no update.
 */
package com.meldevex.carautobt.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.meldevex.carautobt.R;
import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.services.GPSTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocatorWidget extends AppWidgetProvider {

    private static final Logger logger = LoggerFactory.getLogger( LocatorWidget.class );

    public static void refreshWidgets (Context context) {
        try {
            ComponentName thisWidget = new ComponentName( context, LocatorWidget.class );

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
            // Skips the update when no instance is placed; updating by ComponentName replaces the
            // views of every instance at once.
            if ( appWidgetManager.getAppWidgetIds( thisWidget ).length != 0 ) {
                appWidgetManager.updateAppWidget( thisWidget, buildViews( context ) );
                logger.debug( "widget refreshed" );
            }
            else {
                logger.debug( "no widgets" );
            }
        }
        catch (Exception e) {
            logger.debug( "Exception", e );
        }
    }

    @Override
    public void onUpdate (Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        logger.debug( "onUpdate" );
        // Each id gets a freshly built but identical set of views, because buildViews depends only
        // on the stored preferences.
        for ( int appWidgetId : appWidgetIds ) {
            updateWidget( context, appWidgetManager, appWidgetId );
        }
    }

    static void updateWidget (Context context, AppWidgetManager appWidgetManager,
            int appWidgetId) {
        try {
            appWidgetManager.updateAppWidget( appWidgetId, buildViews( context ) );
        }
        catch (Exception e) {
            logger.debug( "Exception", e );
        }
    }

    private static RemoteViews buildViews (Context context) {
        logger.debug( "creating view..." );

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
        // Values are stored as strings, so they are parsed here; before anything is saved the
        // defaults give coordinates 0.0, 0.0 and park time 0, and a malformed string throws into
        // the caller's catch.
        double latitude = Double.parseDouble( prefs.getString( "gps_latitude", "0.0" ) );
        double longitude =
                Double.parseDouble( prefs.getString( "gps_longitude", "0.0" ) );
        long parkTime = Long.parseLong( prefs.getString( "park_time", "0" ) );
        String dateText = CarAutoUtils.formatTime( parkTime, "EEE dd MMM" );
        String timeText = CarAutoUtils.formatTime( parkTime, "kk:mm" );
        String locationName =
                GPSTracker.geocodeAddress( latitude, longitude, context );

        // Using RemoteViews to setup the layout of the widget.
        RemoteViews views =
                new RemoteViews( context.getPackageName(), R.layout.locator_widget );

        views.setTextViewText( R.id.addressText, locationName );
        views.setTextViewText( R.id.dateText, dateText );
        views.setTextViewText( R.id.timeText, timeText );
        // The click target is the whole root layout, so a tap anywhere on the widget sends the
        // pending intent.
        views.setOnClickPendingIntent( R.id.locatorWidgetLayout,
                CarAutoUtils.createPendingIntent( context, "com.meldevex.carautobt.APPWIDGET_CLICK" ) );

        return views;
    }

    @Override
    public void onDisabled (Context context) {

    }

    @Override
    public void onEnabled (Context context) {

    }

}
