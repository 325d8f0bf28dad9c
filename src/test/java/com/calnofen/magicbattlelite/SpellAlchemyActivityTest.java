package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpellAlchemyActivityTest {

	@Before
	public void freshApplication() {
		// statics outlive Robolectric's application of the previous test
		MBApplication.ctx = RuntimeEnvironment.getApplication();
		MBApplication.gameState = new GameState();
		MBApplication.pool = null;
		MBApplication.serverExperiencePoints = 0;
		MBApplication.gestureRecognition = new GestureRecognition();
	}

	@Test
	public void unpaidTrainButtonOpensOffers() {
		SpellAlchemyActivity alchemy = MagicAcademyActivityTest.openFromMain(R.id.buttonSpellAlchemy, SpellAlchemyActivity.class).get();
		Button train = (Button) alchemy.findViewById(R.id.buttonTrain);
		assertEquals("400XP", train.getText().toString());
		assertTrue(train.isEnabled());
		train.performClick();
		// the offer wall is asked for instead: no learning starts
		assertEquals("400XP", train.getText().toString());
		assertEquals(false, MBApplication.gestureRecognition.isLearning());
	}
}
