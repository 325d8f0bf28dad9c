package com.calnofen.gestures.recorder;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts gestures out of the accelerometer stream. Gravity is estimated while the phone rests and
 * taken off each reading; a reading that differs from it by more than the threshold starts a
 * gesture, and PAUSE_ROWS readings in a row below it end one, as do PAUSE_ROWS readings within
 * REST_SPREAD of each other: the phone at rest at a new angle, whose reading is then taken for
 * gravity. The rows handed to the listener are the readings less gravity, without the closing pause.
 */
public class GestureRecorder implements SensorEventListener 
{
	private static String TAG = "GestureRecorder";
	private static boolean DEBUG = false;

	/** Readings below the threshold in a row that end a gesture (0.2 s at SENSOR_DELAY_GAME). */
	static final int PAUSE_ROWS = 10;
	/** Shorter movements are taken for a jolt and dropped. */
	static final int MIN_ROWS = 8;
	/** How fast the gravity estimate follows the readings at rest. */
	static final float GRAVITY_FILTER = 0.1f;
	/** How far the readings of a phone at rest may stray from the newest one. */
	static final float REST_SPREAD = 0.5f;

	private SensorManager sensorManager;
	private GestureRecorderListener listener;
	private float threshold = 4.5f;
	private boolean running = false;
	private float[] gravity = null;
	private ArrayList<float[]> gesture = null;
	private int pauseRows = 0;

	public GestureRecorder(SensorManager sensorManager, GestureRecorderListener listener)
	{
		this.sensorManager = sensorManager;
		this.listener = listener;
	}

	public void setThreshold(float threshold)
	{
		this.threshold = threshold;
	}

	public void start()
	{
		if (!running) {
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (accelerometer != null) {
				running = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
			}
			if (DEBUG) Log.d(TAG, "start: " + running);
		}
	}

	public void stop()
	{
		if (running) {
			sensorManager.unregisterListener(this);
			running = false;
		}
		gesture = null;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float[] v = event.values;
		if (gravity == null) {
			gravity = new float[] { v[0], v[1], v[2] };
		}
		float[] row = { v[0] - gravity[0], v[1] - gravity[1], v[2] - gravity[2] };
		boolean moving = Math.sqrt(row[0] * row[0] + row[1] * row[1] + row[2] * row[2]) > threshold;
		if (gesture == null) {
			if (moving) {
				gesture = new ArrayList<float[]>();
				gesture.add(row);
				pauseRows = 0;
			} else {
				for (int i = 0; i < 3; i++) {
					gravity[i] += GRAVITY_FILTER * (v[i] - gravity[i]);
				}
			}
			return;
		}
		gesture.add(row);
		pauseRows = moving ? 0 : pauseRows + 1;
		boolean still = restsAtNewAngle(row);
		if (pauseRows == PAUSE_ROWS || still) {
			List<float[]> points = new ArrayList<float[]>(gesture.subList(0, gesture.size() - PAUSE_ROWS));
			gesture = null;
			if (still) {
				gravity = new float[] { v[0], v[1], v[2] };
			}
			if (DEBUG) Log.d(TAG, "gesture of " + points.size() + " rows");
			if (points.size() >= MIN_ROWS) {
				listener.onGestureRecorded(points);
			}
		}
	}

	/** Whether the last PAUSE_ROWS rows of the gesture lie within REST_SPREAD of the newest, row. */
	private boolean restsAtNewAngle(float[] row)
	{
		if (gesture.size() < PAUSE_ROWS) {
			return false;
		}
		for (float[] r : gesture.subList(gesture.size() - PAUSE_ROWS, gesture.size())) {
			float dx = r[0] - row[0], dy = r[1] - row[1], dz = r[2] - row[2];
			if (Math.sqrt(dx * dx + dy * dy + dz * dz) > REST_SPREAD) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
