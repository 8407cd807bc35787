package com.solnedex.motion;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells from the accelerometer whether the device is moving. A device without an accelerometer is
 * never moving. The listener given, if any, also receives every accelerometer event.
 */
public class EADMotion implements SensorEventListener {

	/** Moving while the acceleration, less gravity, exceeds the threshold. */
	public static final int METHOD_GRAVITY = 0;
	/** Moving while the acceleration changed by more than the threshold since the last reading. */
	public static final int METHOD_DELTA = 1;

	private final SensorManager sensorManager;
	private final Sensor accelerometer;
	private final SensorEventListener listener;
	private float threshold = 0.2f;
	private int method = METHOD_GRAVITY;
	private float lastMagnitude = -1;
	private volatile boolean moving = false;

	public EADMotion(Context context, SensorEventListener listener) {
		this.listener = listener;
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager == null ? null
				: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	/** In m/s^2. */
	public void setAccelerationThreshold(float threshold) {
		this.threshold = threshold;
	}

	/** METHOD_GRAVITY or METHOD_DELTA. */
	public void setMethod(int method) {
		this.method = method;
	}

	public void start() {
		if (accelerometer != null) {
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	/** Unregisters, and the device counts as still until the next start(). */
	public void stop() {
		if (accelerometer != null) {
			sensorManager.unregisterListener(this);
		}
		moving = false;
		lastMagnitude = -1;
	}

	public boolean isDeviceMoving() {
		return moving;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] v = event.values;
		float magnitude = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		if (method == METHOD_DELTA) {
			moving = lastMagnitude >= 0 && Math.abs(magnitude - lastMagnitude) > threshold;
		} else {
			moving = Math.abs(magnitude - SensorManager.GRAVITY_EARTH) > threshold;
		}
		lastMagnitude = magnitude;
		if (listener != null) {
			listener.onSensorChanged(event);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		if (listener != null) {
			listener.onAccuracyChanged(sensor, accuracy);
		}
	}
}
