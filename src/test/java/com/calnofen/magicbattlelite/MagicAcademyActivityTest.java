package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MagicAcademyActivityTest {

	@Before
	public void freshApplication() {
		// statics outlive Robolectric's application of the previous test
		MBApplication.ctx = RuntimeEnvironment.getApplication();
		MBApplication.gameState = new GameState();
		MBApplication.pool = null;
		MBApplication.serverExperiencePoints = 0;
		MBApplication.gestureRecognition = new GestureRecognition();
	}

	/** Starts the screen the way the main screen's button opens it. */
	static <T extends Activity> T openFromMain(int buttonId, Class<T> screen) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(buttonId).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** Long-presses a card of the academy's gallery and starts the card screen it asks for. */
	static SpellCardActivity openCard(MagicAcademyActivity academy, int position) {
		Gallery gallery = (Gallery) academy.findViewById(R.id.spell_gallery);
		gallery.getOnItemLongClickListener().onItemLongClick(gallery, null, position, 0);
		Intent started = shadowOf(academy).getNextStartedActivity();
		return Robolectric.buildActivity(SpellCardActivity.class, started).setup().get();
	}

	@Test
	public void optionsMenuOfEachScreen() {
		int[] helpTexts = { R.string.magic_academy_activity_help_text, R.string.spell_alchemy_activity_help_text,
				R.string.spell_card_activity_help_text };
		for (int i = 0; i < helpTexts.length; i++) {
			// one screen at a time, as quitting one releases the shared sound pool
			Activity screen = i == 0 ? openFromMain(R.id.buttonMagicAcademy, MagicAcademyActivity.class)
					: i == 1 ? openFromMain(R.id.buttonSpellAlchemy, SpellAlchemyActivity.class)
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
			shadowOf(screen).clickMenuItem(R.id.quit_menu_item);
			assertTrue(screen.isFinishing());
		}
	}
}
