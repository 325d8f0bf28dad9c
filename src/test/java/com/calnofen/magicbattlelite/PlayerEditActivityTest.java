/*
 * Checks that the player edit screen, reached from the start screen through the details screen,
 * saves its edits where MBApplication.loadGameState reads them back, and that Cancel leaves the
 * player as saved. openEditFromDetails returns the activity controller rather than the activity,
 * so the test can drive pause, resume and destroy itself. The test goes through the same chain of
 * screens twice and shares MBApplication.gameState with them.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Gallery;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerEditActivityTest {

	@Before
	public void freshApplication() {
		FreshStatics.reset();
	}

	/**
	 * Follows each button's started Intent into the next activity; no player is added here, so the
	 * screens work on the current player the game state already holds, which the test expects to
	 * carry the default name.
	 */
	private ActivityController<PlayerEditActivity> openEditFromDetails() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonPlayerDetails).performClick();
		Activity details = Robolectric.buildActivity(PlayerDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		details.findViewById(R.id.buttonEditPlayer).performClick();
		Intent edit = shadowOf(details).getNextStartedActivity();
		return Robolectric.buildActivity(PlayerEditActivity.class, edit).setup();
	}

	@Test
	public void anEditIsSavedAndLoadedAgain() {
		ActivityController<PlayerEditActivity> controller = openEditFromDetails();
		PlayerEditActivity edit = controller.get();
		EditText name = (EditText) edit.findViewById(R.id.editTextNameEntry);
		assertEquals(MBApplication.getStr(R.string.defaultPlayerName), name.getText().toString());
		// Read before the edit so the toggle can be checked either way, whatever hand a default
		// player starts with.
		boolean rightHanded = MBApplication.gameState.getCurrentPlayer().isRH();

		name.setText("Merlin");
		((Gallery) edit.findViewById(R.id.galleryAvatarSelection)).performItemClick(null, 5, 5);
		edit.findViewById(R.id.imageViewLeftRightHandedChoice).performClick();
		// a pause and resume before Save (a dialog over the screen) keeps the edits
		controller.pause().resume();
		edit.findViewById(R.id.buttonSavePlayer).performClick();
		assertTrue(edit.isFinishing());
		// The first edit screen is taken through to destroy before a second one is opened, as
		// happens after Save finishes it.
		controller.pause().stop().destroy();

		// next start: the saved game state is loaded again
		MBApplication.gameState = new GameState();
		// A new GameState is set first, so the values checked below can only come from what Save
		// stored, not from the objects the edit screen changed.
		MBApplication.loadGameState();
		Player p = MBApplication.gameState.getCurrentPlayer();
		assertEquals("Merlin", p.getName());
		assertEquals(5, p.getAvatarDrawableNameIdx());
		assertEquals(!rightHanded, p.isRH());

		// Cancel leaves the player as he was
		edit = openEditFromDetails().get();
		((EditText) edit.findViewById(R.id.editTextNameEntry)).setText("Morgana");
		edit.findViewById(R.id.imageViewLeftRightHandedChoice).performClick();
		edit.findViewById(R.id.buttonCancelPlayerEdit).performClick();
		assertTrue(edit.isFinishing());
		assertEquals("Merlin", MBApplication.gameState.getCurrentPlayer().getName());
		// Handedness was toggled again before Cancel; had Cancel stored it, the player would be
		// back to the first hand, so the check expects it still flipped.
		assertFalse(MBApplication.gameState.getCurrentPlayer().isRH() == rightHanded);
	}
}
