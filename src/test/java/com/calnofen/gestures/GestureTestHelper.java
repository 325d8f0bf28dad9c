package com.calnofen.gestures;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Plays the host's and the player's part for the gesture service in Robolectric tests.
 *
 * bindGestureService(): call before the screen binds (in @Before, or before its onResume); gives
 *   the accelerometer, creates a GestureRecognitionService and makes bindService of it hand over
 *   that service's binder. Returns its controller (destroy() to end it).
 * performGesture(defaultSetName, label): moves the phone as the gesture of label in a shipped
 *   default set (e.g. "default_gesture_set_02", "Thunder"), then rests so the recorder ends the
 *   gesture, then idles the main looper so the message GestureRecognition posts is handled.
 * performMotion(rows): the same with rows of your own (accelerometer readings less gravity).
 * performMotion(rows, gravity): the same with the phone resting at another angle, whose gravity
 *   reads as given before, during and after the rows.
 * defaultGesture(defaultSetName, label): the rows of that shipped gesture.
 * Else the phone is held upright: gravity reads on y.
 */
public class GestureTestHelper
{
	private static final int REST_ROWS = 20;

	public static ServiceController<GestureRecognitionService> bindGestureService()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		Intent intent = new Intent(app, GestureRecognitionService.class);
		ServiceController<GestureRecognitionService> controller = Robolectric.buildService(GestureRecognitionService.class, intent).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, GestureRecognitionService.class), controller.get().onBind(intent));
		return controller;
	}

	public static List<float[]> defaultGesture(String defaultSetName, String label)
	{
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("gestures/" + defaultSetName + ".txt")) {
			for (Gesture g : GestureStore.read(in)) {
				if (g.getLabel().equals(label)) {
					return g.getValues();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		throw new IllegalArgumentException("no gesture " + label + " in " + defaultSetName);
	}

	public static void performGesture(String defaultSetName, String label)
	{
		performMotion(defaultGesture(defaultSetName, label));
	}

	public static void performMotion(List<float[]> rows)
	{
		performMotion(rows, new float[] { 0, SensorManager.GRAVITY_EARTH, 0 });
	}

	public static void performMotion(List<float[]> rows, float[] gravity)
	{
		SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < REST_ROWS; i++) {
			send(sensorManager, accelerometer, new float[3], gravity);
		}
		for (float[] row : rows) {
			send(sensorManager, accelerometer, row, gravity);
		}
		for (int i = 0; i < REST_ROWS; i++) {
			send(sensorManager, accelerometer, new float[3], gravity);
		}
		ShadowLooper.idleMainLooper();
	}

	private static void send(SensorManager sensorManager, Sensor accelerometer, float[] row, float[] gravity)
	{
		float[] values = { row[0] + gravity[0], row[1] + gravity[1], row[2] + gravity[2] };
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(values).setTimestamp(System.nanoTime()).build());
	}
}
