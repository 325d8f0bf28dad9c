/*
 * Tests gesture training on the spell alchemy screen, opened from the start screen through
 * MagicAcademyActivityTest.openFromMain after the gesture service is bound. Training depends on
 * the XP balance: the paid test feeds 500 straight into the activity's balance callback, while the
 * unpaid test keeps the 0 that Tapjoy.getCurrencyBalance reports, so Train shows its price.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.calnofen.gestures.GestureTestHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SpellAlchemyActivityTest {

	@Before
	public void freshApplication() {
		FreshStatics.reset();
	}

	@Test
	public void paidTrainingStoresACustomGestureThatResetRemoves() {
		GestureTestHelper.bindGestureService();
		SpellAlchemyActivity alchemy = MagicAcademyActivityTest.openFromMain(R.id.buttonSpellAlchemy, SpellAlchemyActivity.class).get();
		// Runs the screen's posted start-up work before the paid balance is delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// the ad-currency SDK's part: a paid balance
		alchemy.onGetCurrencyBalanceResponse("XP", 500);
		// The balance response may post its UI update, so the looper is idled before the buttons
		// are read.
		ShadowLooper.idleMainLooper();
		Player player = MBApplication.gameState.getCurrentPlayer();
		Button train = (Button) alchemy.findViewById(R.id.buttonTrain);
		Button reset = (Button) alchemy.findViewById(R.id.buttonResetToDefault);
		assertEquals(alchemy.getString(R.string.buttonTextTrain), train.getText().toString());
		assertFalse(reset.isEnabled());

		// Aero (the selected card) learns Gaia's motion
		train.performClick();
		assertEquals(alchemy.getString(R.string.buttonTextDone), train.getText().toString());
		// Performing another spell's gesture while learning is expected to store it as Aero's
		// custom gesture and end learning, after which Train is offered again and Reset is
		// enabled.
		GestureTestHelper.performGesture(PlayerUtils.getDefaultGestureSet(player), "Gaia");
		assertTrue(player.isCustom("Aero"));
		assertFalse(MBApplication.gestureRecognition.isLearning());
		assertEquals(alchemy.getString(R.string.buttonTextTrain), train.getText().toString());
		assertTrue(reset.isEnabled());

		// Reset removes the custom gesture and disables itself, back to the state before training.
		reset.performClick();
		assertFalse(player.isCustom("Aero"));
		assertFalse(reset.isEnabled());
	}

	@Test
	public void unpaidTrainButtonOpensOffers() {
		GestureTestHelper.bindGestureService();
		SpellAlchemyActivity alchemy = MagicAcademyActivityTest.openFromMain(R.id.buttonSpellAlchemy, SpellAlchemyActivity.class).get();
		Button train = (Button) alchemy.findViewById(R.id.buttonTrain);
		// With a balance of 0 Train shows the 400 XP price and stays enabled; the click below
		// leaves that text and starts no learning.
		assertEquals("400XP", train.getText().toString());
		assertTrue(train.isEnabled());
		train.performClick();
		// the offer wall is asked for instead: no learning starts
		assertEquals("400XP", train.getText().toString());
		assertFalse(MBApplication.gestureRecognition.isLearning());
	}
}
