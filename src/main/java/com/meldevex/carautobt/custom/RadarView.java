/*
 * Draws three range rings, the target as a red dot and a status line. The state comes in through
 * the setters and the location, sensor and status callbacks, each of which redraws. The dot's
 * direction is the bearing to the target less the heading, and its distance from the centre grows
 * with the metres to it, up to the outer ring. start() runs a self-reposting animator that turns a
 * sweep line, and stop() ends it.
 */
package com.meldevex.carautobt.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.meldevex.carautobt.consent.CarAutoUtils;
import com.meldevex.carautobt.unlock.GeoMath;

import java.util.Locale;

/**
 * Radar of the parked car: the target is drawn at its bearing from the current location, turned
 * by the heading, at a radius that grows with its distance; the satellites and the provider's
 * status are written below. Between start() and stop() a sweep line turns.
 */
public class RadarView extends View {
    /**
     * Distances at or beyond this reach the outer ring; a target 500 m away is drawn halfway out.
     */
    private static final double RANGE_METERS = 1000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double targetLat;
    private double targetLon;
    private Location location;
    private float heading;
    private boolean useMetric = true;
    private TextView distanceView;
    private String status = "";
    private int satellites;
    private int satellitesInFix;
    private boolean running;
    private int sweep;

    private final Runnable animator = new Runnable() {
        @Override
        public void run() {
            // Six degrees every 50 ms is one turn every three seconds.
            sweep = (sweep + 6) % 360;
            invalidate();
            // Reposting only while running ends the loop once stop() has cleared the flag.
            if (running) postDelayed(this, 50);
        }
    };

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUseMetric(boolean useMetric) {
        this.useMetric = useMetric;
    }

    /** The target in micro-degrees (degrees times GeoMath.scale). */
    public void setTarget(int latE6, int lonE6) {
        targetLat = (double) latE6 / GeoMath.scale;
        targetLon = (double) lonE6 / GeoMath.scale;
        updateDistance();
    }

    public void setDistanceView(TextView distanceView) {
        this.distanceView = distanceView;
        updateDistance();
    }

    public void onLocationChanged(Location location) {
        this.location = location;
        updateDistance();
        invalidate();
    }

    public void onSensorChanged(int sensor, float[] values) {
        // Only the first sensor value is used, as the heading in degrees.
        heading = values[0];
        invalidate();
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {
        // The provider's name is what the status line shows. Counts missing from the extras keep
        // their last values.
        this.status = provider;
        if (extras != null) {
            satellites = extras.getInt("satellites", satellites);
            satellitesInFix = extras.getInt("satellitesInFix", satellitesInFix);
        }
        invalidate();
    }

    public void start() {
        running = true;
        // Removing a pending tick first keeps repeated start() calls from running two loops at
        // double speed.
        removeCallbacks(animator);
        post(animator);
    }

    public void stop() {
        running = false;
        removeCallbacks(animator);
    }

    /** Metres from the current location to the target, or -1 without a location. */
    double distanceMeters() {
        if (location == null) return -1;
        // The GeoMath result is multiplied by 1000 to give metres.
        return GeoMath.distance(location.getLatitude(), location.getLongitude(), targetLat, targetLon) * 1000;
    }

    /** The target's angle on screen: its bearing less the heading, in degrees from the top. */
    double screenAngle() {
        // Needs a location; onDraw calls it only when one is set.
        double bearing = GeoMath.bearing(location.getLatitude(), location.getLongitude(), targetLat, targetLon);
        // Adding 360 keeps the result positive: bearing 10 with heading 350 gives (10 - 350 + 360)
        // % 360 = 20.
        return (bearing - heading + 360) % 360;
    }

    private void updateDistance() {
        double meters = distanceMeters();
        // Nothing is written until both a view and a location are there.
        if (distanceView == null || meters < 0) return;
        if (useMetric) {
            // The cast truncates, so 12.7 metres shows as 12 m.
            distanceView.setText(String.format(Locale.US, "%d m", (int) meters));
        } else {
            distanceView.setText(String.format(Locale.US, "%d ft", (int) CarAutoUtils.metersToFeet(meters)));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) * 0.9f;
        if (radius <= 0) return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.GREEN);
        for (int ring = 1; ring <= 3; ring++) canvas.drawCircle(cx, cy, radius * ring / 3, paint);
        if (running) {
            // Subtracting 90 turns angles measured from the top into canvas angles, which start at
            // the positive x axis.
            double a = Math.toRadians(sweep - 90);
            canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * radius, cy + (float) Math.sin(a) * radius, paint);
        }

        paint.setStyle(Paint.Style.FILL);
        if (location != null) {
            double fraction = Math.min(distanceMeters() / RANGE_METERS, 1);
            double a = Math.toRadians(screenAngle() - 90);
            paint.setColor(Color.RED);
            canvas.drawCircle(cx + (float) (Math.cos(a) * radius * fraction),
                    cy + (float) (Math.sin(a) * radius * fraction), radius * 0.06f, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setTextSize(radius * 0.1f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(String.format(Locale.US, "%s %d/%d", status, satellitesInFix, satellites),
                cx, cy + radius, paint);
    }
}
