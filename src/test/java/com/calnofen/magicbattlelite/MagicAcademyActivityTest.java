/*
 * Tests the academy screens opened from the main screen. A performed gesture learns the selected
 * spell and a poor one learns nothing. Each screen's options menu shows help, opens the website
 * and video addresses, and quits. openFromMain and openCard are static helpers that start screens
 * the way the user's clicks would.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import com.calnofen.gestures.GestureTestHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagicAcademyActivityTest {

	@Before
	public void freshApplication() {
		FreshStatics.reset();
	}

	/** Starts the screen the way the main screen's button opens it. */
	static <T extends Activity> ActivityController<T> openFromMain(int buttonId, Class<T> screen) {
		// Builds a main screen, clicks the button, and sets up the screen from the recorded start
		// intent.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(buttonId).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(screen, started).setup();
	}

	/** Long-presses a card of the academy's gallery and starts the card screen it asks for. */
	static SpellCardActivity openCard(ActivityController<MagicAcademyActivity> academy, int position) {
		Gallery gallery = (Gallery) academy.get().findViewById(R.id.spell_gallery);
		// Calls the long-click listener directly with a null view; the listener starts the card
		// screen.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, position, 0);
		Intent started = shadowOf(academy.get()).getNextStartedActivity();
		// The academy is paused as when the card screen covers it.
		academy.pause();
		return Robolectric.buildActivity(SpellCardActivity.class, started).setup().get();
	}

	@Test
	public void gestureLearnsTheSelectedSpell() {
		// Bound before the academy opens, so the academy can connect to the service.
		GestureTestHelper.bindGestureService();
		ActivityController<MagicAcademyActivity> controller = openFromMain(R.id.buttonMagicAcademy, MagicAcademyActivity.class);
		MagicAcademyActivity academy = controller.get();
		ShadowLooper.idleMainLooper();
		Player player = MBApplication.gameState.getCurrentPlayer();
		Gallery gallery = (Gallery) academy.findViewById(R.id.spell_gallery);
		// Selects the card at position 1, the same spell as lookupSpell(0, 1).
		gallery.performItemClick(null, 1, 0);
		String name = academy.getString(MBApplication.spellBook.lookupSpell(0, 1).getSpellNameStringId());
		Button learn = (Button) academy.findViewById(R.id.buttonLearnAction);
		learn.performClick();
		// The button stays disabled while the academy waits for the gesture.
		assertFalse(learn.isEnabled());

		GestureTestHelper.performGesture(PlayerUtils.getDefaultGestureSet(player), name);
		assertTrue(player.isSpellLearnt(0, 1));
		assertTrue(ShadowToast.showedCustomToast(academy.getString(R.string.announcementSpellLearnt) + " " + name, R.id.flash_text_view));
		assertTrue(learn.isEnabled());
		assertEquals(academy.getString(R.string.buttonTextPracticeSpell), learn.getText().toString());

		// leaving the screen saves the learnt spell
		controller.pause();
		// Replaces the in-memory state and reloads it, so the assertion can pass only if pausing
		// saved the spell.
		MBApplication.gameState = new GameState();
		MBApplication.loadGameState();
		assertTrue(MBApplication.gameState.getCurrentPlayer().isSpellLearnt(0, 1));
	}

	@Test
	public void aPoorGestureLearnsNothing() {
		GestureTestHelper.bindGestureService();
		MagicAcademyActivity academy = openFromMain(R.id.buttonMagicAcademy, MagicAcademyActivity.class).get();
		ShadowLooper.idleMainLooper();
		Player player = MBApplication.gameState.getCurrentPlayer();
		academy.findViewById(R.id.buttonLearnAction).performClick();
		// Aero (the selected card) with a strong twist the default gesture lacks
		List<float[]> rows = GestureTestHelper.defaultGesture(PlayerUtils.getDefaultGestureSet(player), "Aero");
		List<float[]> twisted = new ArrayList<float[]>();
		for (int i = 0; i < rows.size(); i++) {
			// Keeps x and y but adds z of +10 for the first half of the rows and -10 for the rest.
			twisted.add(new float[] { rows.get(i)[0], rows.get(i)[1], i < rows.size() / 2 ? 10 : -10 });
		}
		GestureTestHelper.performMotion(twisted);
		assertTrue(ShadowToast.showedCustomToast(academy.getString(R.string.announcementSpellNotLearnt) + " ", R.id.flash_text_view));
		// The unchanged selection is card 0, hence spell (0, 0).
		assertFalse(player.isSpellLearnt(0, 0));
	}

	@Test
	public void optionsMenuOfEachScreen() {
		int[] helpTexts = { R.string.magic_academy_activity_help_text, R.string.spell_alchemy_activity_help_text,
				R.string.spell_card_activity_help_text };
		for (int i = 0; i < helpTexts.length; i++) {
			// one screen at a time, as quitting one releases the shared sound pool
			Activity screen = i == 0 ? openFromMain(R.id.buttonMagicAcademy, MagicAcademyActivity.class).get()
					: i == 1 ? openFromMain(R.id.buttonSpellAlchemy, SpellAlchemyActivity.class).get()
					: openCard(openFromMain(R.id.buttonMagicAcademy, MagicAcademyActivity.class), 0);
			if (i == 0) {
				// the academy opens its menu on a long press of the background
				assertTrue(screen.findViewById(R.id.magic_academy_background).performLongClick());
			}
			assertTrue(shadowOf(screen).clickMenuItem(R.id.help_menu_item));
			AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
			TextView text = (TextView) help.findViewById(R.id.textViewHelpDialogText);
			assertEquals(screen.getString(helpTexts[i]), text.getText().toString());
			assertTrue(shadowOf(screen).clickMenuItem(R.id.website_menu_item));
			assertEquals(screen.getString(R.string.website_address), shadowOf(screen).getNextStartedActivity().getDataString());
			assertTrue(shadowOf(screen).clickMenuItem(R.id.video_menu_item));
			assertEquals(screen.getString(R.string.video_tutorial_address), shadowOf(screen).getNextStartedActivity().getDataString());
			// Quit must finish the screen before the next one opens.
			shadowOf(screen).clickMenuItem(R.id.quit_menu_item);
			assertTrue(screen.isFinishing());
		}
	}
}
