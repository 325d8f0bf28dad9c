/*
 * Tests gesture recognition from sensor motion to the spell messages the game receives. The helper
 * binds a GestureRecognitionService and feeds it motion rows. Results arrive as Messages on a
 * handler set as the game's message handler, which copies each into posted. Each test then checks
 * the type, spell name and performance of the last message posted. The tests cover learnt gestures
 * replacing defaults, learnt gestures surviving a service restart, slower, weaker or re-angled
 * motions still matching, and silence once recognition stops.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.calnofen.gestures.GestureRecognitionService;
import com.calnofen.gestures.GestureTestHelper;
import com.calnofen.magicbattlelite.MessageFactory.MessageType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureRecognitionTest {

	/**
	 * Gesture set names passed both to startRecognising and to the helper's default gesture
	 * lookups.
	 */
	static final String RIGHT = "default_gesture_set_02";
	static final String LEFT = "default_gesture_set_01";

	private final List<Message> posted = new ArrayList<Message>();
	private ServiceController<GestureRecognitionService> service;
	private Activity screen;
	private Player player;

	@Before
	public void bindTheService() {
		FreshStatics.reset();
		player = new Player("Merlin");
		MBApplication.gameState.addPlayer(player);
		// Each message is copied, data Bundle included, because the Looper recycles a Message once
		// handleMessage returns.
		MBApplication.setMessageHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Message copy = new Message();
				copy.what = msg.what;
				copy.setData(new Bundle(msg.getData()));
				posted.add(copy);
			}
		});
		// The service is bound before connect, so the connection has something to bind to.
		service = GestureTestHelper.bindGestureService();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		MBApplication.gestureRecognition.connect(screen);
		// Idling delivers the connection callback before any test starts recognising.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Checks the type of the last posted message before reading its spell name; with nothing
	 * posted, get throws.
	 */
	private String lastSpell(MessageType type) {
		Message m = posted.get(posted.size() - 1);
		assertEquals(type.ordinal(), m.what);
		return m.getData().getString(MBApplication.getStr(R.string.keySpellName));
	}

	private String lastPerformance() {
		return posted.get(posted.size() - 1).getData().getString(MBApplication.getStr(R.string.keySpellPerformance));
	}

	@Test
	public void eachDefaultGestureIsCastPerfectly() {
		for (String set : new String[] { RIGHT, LEFT }) {
			MBApplication.gestureRecognition.startRecognising(player.getId().toString(), set);
			ShadowLooper.idleMainLooper();
			assertEquals(MessageType.GESTURE_RECOGNITION_SERVICE_READY.ordinal(), posted.get(posted.size() - 1).what);
			List<String> labels = MBApplication.gestureRecognition.getActiveSetLabels();
			// Each default set is expected to hold 21 gestures, and each is performed and checked
			// in turn.
			assertEquals(21, labels.size());
			for (String label : labels) {
				GestureTestHelper.performGesture(set, label);
				assertEquals(label, lastSpell(MessageType.LOCAL_GESTURE_RECOGNISED));
				assertEquals("Perfect", lastPerformance());
			}
		}
	}

	/** Gaia's slice turned upright: a motion no default gesture makes. */
	private List<float[]> uprightSlice() {
		List<float[]> rows = new ArrayList<float[]>();
		for (float[] r : GestureTestHelper.defaultGesture(RIGHT, "Gaia")) {
			// Swaps the first two components of each row, so {a, b, c} becomes {b, a, c}.
			rows.add(new float[] { r[1], r[0], r[2] });
		}
		return rows;
	}

	@Test
	public void aLearntGestureReplacesTheDefaultUntilDeleted() {
		GestureRecognition recognition = MBApplication.gestureRecognition;
		recognition.startRecognisingForThisPlayer(player);
		// While learning, the next motion is stored as this player's gesture for Aero and reported
		// as GESTURE_LEARNED.
		recognition.startLearning(player.getId().toString(), "Aero");
		assertTrue(recognition.isLearning());
		GestureTestHelper.performMotion(uprightSlice());
		assertEquals("Aero", lastSpell(MessageType.GESTURE_LEARNED));
		assertTrue(player.isCustom("Aero"));
		recognition.stopLearning();

		GestureTestHelper.performMotion(uprightSlice());
		assertEquals("Aero", lastSpell(MessageType.LOCAL_GESTURE_RECOGNISED));
		assertEquals("Perfect", lastPerformance());
		// The default Aero motion must no longer produce Aero once a custom gesture replaces it.
		GestureTestHelper.performGesture(RIGHT, "Aero");
		assertFalse("Aero".equals(lastSpell(MessageType.LOCAL_GESTURE_RECOGNISED)));

		player.restoreDefaultGesture("Aero");
		assertFalse(player.isCustom("Aero"));
		GestureTestHelper.performGesture(RIGHT, "Aero");
		assertEquals("Aero", lastSpell(MessageType.LOCAL_GESTURE_RECOGNISED));
		assertEquals("Perfect", lastPerformance());
	}

	@Test
	public void aLearntSetSurvivesTheServicesRestart() {
		GestureRecognition recognition = MBApplication.gestureRecognition;
		recognition.startLearning(player.getId().toString(), "Heal");
		GestureTestHelper.performMotion(uprightSlice());
		recognition.disconnect(screen);
		// After disconnecting and destroying the service, no sensor listener may remain
		// registered.
		service.destroy();
		SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		assertTrue(shadowOf(sensorManager).getListeners().isEmpty());

		// A new binding has to find the learnt gesture again; recognising then uses it.
		GestureTestHelper.bindGestureService();
		recognition.connect(screen);
		ShadowLooper.idleMainLooper();
		assertTrue(player.isCustom("Heal"));
		recognition.startRecognisingForThisPlayer(player);
		GestureTestHelper.performMotion(uprightSlice());
		assertEquals("Heal", lastSpell(MessageType.LOCAL_GESTURE_RECOGNISED));
	}

	@Test
	public void aSlowerSmallerCopyStillMatches() {
		MBApplication.gestureRecognition.startRecognising(player.getId().toString(), RIGHT);
		List<float[]> rows = GestureTestHelper.defaultGesture(RIGHT, "Claw");
		List<float[]> copy = new ArrayList<float[]>();
		// half as slow again, and 0.7 times as strong
		for (int i = 0; i < rows.size() * 3 / 2; i++) {
			float pos = i * (rows.size() - 1) / (rows.size() * 1.5f - 1);
			float[] a = rows.get((int) pos);
			float[] b = rows.get(Math.min((int) pos + 1, rows.size() - 1));
			float rel = pos - (int) pos;
			copy.add(new float[] { 0.7f * (a[0] + rel * (b[0] - a[0])), 0.7f * (a[1] + rel * (b[1] - a[1])), 0 });
		}
		GestureTestHelper.performMotion(copy);
		assertEquals("Claw", lastSpell(MessageType.LOCAL_GESTURE_RECOGNISED));
		assertEquals("Perfect", lastPerformance());
	}

	@Test
	public void aShortLearntGestureMatchesItsSlowerCopy() {
		GestureRecognition recognition = MBApplication.gestureRecognition;
		recognition.startRecognisingForThisPlayer(player);
		// a push of eight readings, then the same push three times as slow
		List<float[]> push = new ArrayList<float[]>();
		List<float[]> slowPush = new ArrayList<float[]>();
		// The push moves x from 10 to 17 in eight steps. The slow push covers the same 10 to 17 in
		// 24 rows, because i = 23 gives 10 + 7.
		for (int i = 0; i < 8; i++) {
			push.add(new float[] { 10 + i, 10, 10 });
		}
		for (int i = 0; i < 24; i++) {
			slowPush.add(new float[] { 10 + i * 7f / 23, 10, 10 });
		}
		recognition.startLearning(player.getId().toString(), "Aero");
		GestureTestHelper.performMotion(push);
		assertEquals("Aero", lastSpell(MessageType.GESTURE_LEARNED));
		recognition.stopLearning();

		GestureTestHelper.performMotion(slowPush);
		assertEquals("Aero", lastSpell(MessageType.LOCAL_GESTURE_RECOGNISED));
		assertEquals("Perfect", lastPerformance());
	}

	@Test
	public void aGestureMadeAfterThePhoneRestsAtANewAngleIsRecognised() {
		MBApplication.gestureRecognition.startRecognising(player.getId().toString(), RIGHT);
		// upright, then laid flat: the turn, the rest, the gesture and the rest with gravity on z
		GestureTestHelper.performGesture(RIGHT, "Wave");
		GestureTestHelper.performMotion(GestureTestHelper.defaultGesture(RIGHT, "Claw"),
				new float[] { 0, 0, SensorManager.GRAVITY_EARTH });
		assertEquals("Claw", lastSpell(MessageType.LOCAL_GESTURE_RECOGNISED));
		assertEquals("Perfect", lastPerformance());
	}

	@Test
	public void nothingIsRecognisedOnceStopped() {
		MBApplication.gestureRecognition.startRecognising(player.getId().toString(), RIGHT);
		GestureTestHelper.performGesture(RIGHT, "Wave");
		int count = posted.size();
		MBApplication.gestureRecognition.stopRecognising();
		GestureTestHelper.performGesture(RIGHT, "Wave");
		// Stopping must suppress every later message, so the count stays unchanged.
		assertEquals(count, posted.size());
	}
}
