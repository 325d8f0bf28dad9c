/*
 * Tests that the main screen creates a current player, and that each of its buttons starts the
 * matching screen. It also tests that a saved game state is loaded when the screen starts.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Before
	public void freshApplication() {
		FreshStatics.reset();
	}

	@Test
	public void startsAndOpensEachScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(MBApplication.gameState.getCurrentPlayer());
		// buttons and screens are parallel arrays, paired by index.
		int[] buttons = { R.id.buttonSelectOpponent, R.id.buttonPracticeArena, R.id.buttonMagicAcademy,
				R.id.buttonSpellAlchemy, R.id.buttonPlayerDetails, R.id.buttonPreferences };
		Class<?>[] screens = { SelectOpponentActivity.class, PracticeArenaActivity.class, MagicAcademyActivity.class,
				SpellAlchemyActivity.class, PlayerDetailsActivity.class, SettingsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			View button = main.findViewById(buttons[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			button.performClick();
			Intent started = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void loadsTheSavedGameState() {
		Player saved = new Player("Merlin");
		MBApplication.gameState.addPlayer(saved);
		// Saves first, then drops the in-memory state, so only a state loaded from storage can
		// satisfy the checks.
		MBApplication.saveGameState();
		MBApplication.gameState = new GameState();

		Robolectric.buildActivity(MainActivity.class).setup();
		// Idling lets any loading posted to the main looper finish before the checks.
		ShadowLooper.idleMainLooper();
		assertEquals(1, MBApplication.gameState.getNosPlayers());
		assertEquals(saved.getId(), MBApplication.gameState.getCurrentPlayer().getId());
	}
}
