/*
 * Turns rotation-vector sensor readings into a compass azimuth in degrees and broadcasts it, at
 * most once every 300 ms and only when the value changes. register() fetches the default
 * rotation-vector sensor and attaches rotationListener at game rate, and unregister() detaches it.
 * Both listeners write the shared azimuth, lastAzimuth and lastBroadcastTime fields, so the change
 * and time checks compare against whichever listener sent last. A second listener derives the
 * azimuth from accelerometer or gravity plus magnetic-field readings, but register() attaches only
 * rotationListener.
 */
package com.meldevex.carautobt.unlock;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.meldevex.carautobt.consent.CarAutoUtils;

import org.apache.log4j.Logger;

import java.math.BigDecimal;

/**
 * Turns device rotation into broadcasts on com.meldevex.carautobt.orientation.changed, with the
 * float azimuth under the "azimuth" extra.
 */
public class OrientationSensor {
	private static final Logger log = Logger.getLogger(OrientationSensor.class);

	/**
	 * Must stay usable for as long as a listener is registered, because every broadcast is sent
	 * through it.
	 */
	private Context context;

	private float azimuth = 0.0f;

	private SensorManager sensorManager = null;

	boolean enabled = false;
	boolean paused = false;
	boolean registered = false;
	/**
	 * Value and time of the last broadcast. Both start at 0, so a first reading of exactly 0
	 * degrees is not broadcast, while any other first reading passes the time check at once.
	 */
	private float lastAzimuth = 0.0f;
	private long lastBroadcastTime = 0;

	public OrientationSensor(Context context) {
		this.context = context;
		sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
	}

	private SensorEventListener rotationListener = new SensorEventListener() {

		float[] angles = new float[3];
		float[] rotationMatrix = new float[9];

		@Override
		public void onSensorChanged(SensorEvent event) {
			// getOrientation gives the azimuth in radians between -π and π. radiansToDegrees adds
			// 360 and takes the remainder, so -π/2 becomes 270 and π/2 stays 90.
			if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				// Rotation Matrix
				SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);

				// Azimuth angle
				azimuth = (float) GeoMath.radiansToDegrees(SensorManager.getOrientation(rotationMatrix, angles)[0]);

				long now = System.currentTimeMillis();

				// Throttle example: after a broadcast at t=1000 ms, a changed reading at 1250 is
				// dropped and one at 1300 is sent, since 1300 is not below 1000+300.
				if (azimuth == lastAzimuth || now < lastBroadcastTime + 300L) {
					
				} else {
					// broadcast the ORIENTATION CHANGED event with azimuth value as payload
					Intent intent = new Intent("com.meldevex.carautobt.orientation.changed");
					intent.putExtra("azimuth", azimuth);
					
					context.sendBroadcast(intent);

					lastAzimuth = azimuth;
					lastBroadcastTime = now;
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	private SensorEventListener compassListener = new SensorEventListener() {

		float[] accelerometerValues = new float[3];
		float[] magneticValues = new float[3];
		float[] rotationMatrix = new float[9];
		float[] inclinationMatrix = new float[9];
		float[] orientationAngles = new float[3];

		@Override
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
				case Sensor.TYPE_ACCELEROMETER:
					// The values are cloned because the framework may reuse the event's array.
					// Gravity and accelerometer readings share one slot, so whichever arrived last
					// is used.
					accelerometerValues = event.values.clone();
					break;
				case Sensor.TYPE_GRAVITY:
					accelerometerValues = event.values.clone();
					break;
				case Sensor.TYPE_MAGNETIC_FIELD:
					magneticValues = event.values.clone();
					break;
				default:
					return;
			}
			
			long now = System.currentTimeMillis();


			// This returns false when the gravity reading is too weak, including while
			// accelerometerValues still holds its initial zeros, and azimuth is then left
			// unchanged.
			if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelerometerValues, magneticValues)) {
				azimuth = CarAutoUtils.roundFloat(SensorManager.getOrientation(rotationMatrix, orientationAngles)[0], 0, BigDecimal.ROUND_CEILING);

				// sensor changed
				if (azimuth == lastAzimuth || now < lastBroadcastTime + 300L) {
					
				} else {
					// broadcast the ORIENTATION CHANGED event with azimuth value as payload
					Intent intent = new Intent("com.meldevex.carautobt.orientation.changed");
					intent.putExtra("azimuth", azimuth);
					
					context.sendBroadcast(intent);

					lastAzimuth = azimuth;
					lastBroadcastTime = now;
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	private Sensor rotationSensor;

	public void register() {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

		// On a device without a rotation-vector sensor nothing is attached and no broadcasts
		// follow.
		if (rotationSensor != null) {
			sensorManager.registerListener(rotationListener, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
			log.debug("ORIENTATION Sensor registered");
		}
	}

	public void unregister() {
		sensorManager.unregisterListener(rotationListener);
		log.debug("ORIENTATION Sensor unregistered");
	}
}
