/*
 * Drives the player details screen the way a user reaches it: the start screen's details button is
 * clicked, the Intent it started is taken from the activity shadow, and PlayerDetailsActivity is
 * built from it. The gallery, the stats view and the static MBApplication.gameState are then
 * checked against each other. The test fills the game state before the screens are built, so both
 * screens read the players it added.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerDetailsActivityTest {

	@Before
	public void freshApplication() {
		FreshStatics.reset();
	}

	@Test
	public void tappingAPlayerCardSelectsHim() {
		MBApplication.gameState.addPlayer(new Player("Merlin"));
		MBApplication.gameState.addPlayer(new Player("Morgana"));
		// Index 0 is Merlin, the first player added, so the click below has to move the selection
		// to index 1.
		MBApplication.gameState.currentSelectedPlayer = 0;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonPlayerDetails).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		PlayerDetailsActivity details = Robolectric.buildActivity(PlayerDetailsActivity.class, opened).setup().get();
		Gallery gallery = (Gallery) details.findViewById(R.id.galleryPlayerSelection);
		assertEquals(2, gallery.getAdapter().getCount());

		// Position 1 is the second card, Morgana; the assertions after it expect the click to
		// write the selection back into gameState and to refresh the stats text.
		gallery.performItemClick(null, 1, 1);
		assertEquals("Morgana", MBApplication.gameState.getCurrentPlayer().getName());
		String stats = ((TextView) details.findViewById(R.id.textViewStats)).getText().toString();
		// The stats are expected to start with the name and then, in brackets, the first entry of
		// wizard_level_names, the level a new Player is expected to have.
		assertTrue(stats, stats.startsWith("Morgana (" + details.getResources().getStringArray(R.array.wizard_level_names)[0] + ")"));

		// the offer wall stand-in has no offers: the click reaches it and the screen stays
		details.findViewById(R.id.buttonGetXP).performClick();
		assertEquals(false, details.isFinishing());
	}
}
