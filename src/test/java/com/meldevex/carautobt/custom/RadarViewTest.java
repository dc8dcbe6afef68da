/*
 * Checks that RadarView derives distance and screen bearing from a target given as degrees times
 * GeoMath.scale, and that its distance text follows the unit setting. The target lies 0.001° east
 * of the fix at 45N, which is 111195 m × 0.001 × cos 45° ≈ 78.6 m. That shows as "78 m", or as
 * 78.6 × 3.2808 ≈ 257.9, cut to "257 ft".
 */
package com.meldevex.carautobt.custom;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.widget.TextView;

import com.meldevex.carautobt.unlock.GeoMath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadarViewTest {
    @Test
    public void targetDistanceAndBearingTurnWithTheHeading() {
        RadarView radar = new RadarView(RuntimeEnvironment.getApplication(), null);
        TextView distance = new TextView(RuntimeEnvironment.getApplication());
        radar.setDistanceView(distance);
        radar.setTarget((int) (45.0 * GeoMath.scale), (int) (9.001 * GeoMath.scale));
        Location here = new Location("gps");
        here.setLatitude(45.0);
        here.setLongitude(9.0);
        radar.onLocationChanged(here);

        assertEquals(78.6, radar.distanceMeters(), 0.1);
        assertEquals("78 m", distance.getText().toString());
        // Due east gives 90°; a heading of 120 turns it to 90 − 120 = −30, wrapped to 330.
        assertEquals(90.0, radar.screenAngle(), 0.01);
        radar.onSensorChanged(0, new float[]{120f});
        assertEquals(330.0, radar.screenAngle(), 0.01);

        radar.setUseMetric(false);
        // The text only changes on the next location update, so the same fix is sent again after
        // switching units.
        radar.onLocationChanged(here);
        assertEquals("257 ft", distance.getText().toString());
    }
}
