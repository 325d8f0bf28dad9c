/*
 * Covers the opponent selection screen and the options menu that the selection, battle console and
 * practice arena screens share. The first test follows Intents from the start screen through
 * selection into BattleConsoleActivity and checks that the tapped wizard becomes gameState's
 * current opponent. checkOptionsMenu clicks each menu item through the activity shadow and checks
 * the Help dialog, the two ACTION_VIEW Intents and the finish on quit. The teardown interrupts any
 * BattleConsoleActivity.virtualPlayerThread a battle started, waiting at most 2 s for each, so
 * none runs into the next test.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Gallery;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SelectOpponentActivityTest {

	@Before
	public void freshApplication() {
		FreshStatics.reset();
	}

	@After
	public void endWizardThread() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof BattleConsoleActivity.virtualPlayerThread) {
				t.interrupt();
				t.join(2000);
			}
		}
	}

	@Test
	public void tappedWizardBecomesTheOpponentOfTheBattle() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonSelectOpponent).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		SelectOpponentActivity select = Robolectric.buildActivity(SelectOpponentActivity.class, opened).setup().get();

		Gallery gallery = (Gallery) select.findViewById(R.id.galleryOpponentSelection);
		// Seven wizards are offered; position 4 is the fifth, and its name is looked up at the
		// same index of wizard_names.
		assertEquals(7, gallery.getAdapter().getCount());
		// The id argument 0 differs from the position 4; the checks expect the screen to go by the
		// position, since wizard_names[4] and wIdx 4 are asserted.
		gallery.performItemClick(null, 4, 0);
		String name = select.getResources().getStringArray(R.array.wizard_names)[4];
		assertTrue(((TextView) select.findViewById(R.id.textViewOpponentName)).getText().toString().startsWith(name));

		select.findViewById(R.id.buttonDoBattle).performClick();
		Intent battle = shadowOf(select).getNextStartedActivity();
		assertEquals(BattleConsoleActivity.class.getName(), battle.getComponent().getClassName());
		BattleConsoleActivity console = Robolectric.buildActivity(BattleConsoleActivity.class, battle).setup().get();
		// Runs the work the battle screen posted while starting, before the current opponent is
		// read from gameState.
		ShadowLooper.idleMainLooper();
		assertEquals(name, MBApplication.gameState.getCurrentOpponent().name);
		assertEquals(4, MBApplication.gameState.getCurrentOpponent().wIdx);
	}

	/** Help shows a dialog, website and video open their addresses, quit ends the screen and frees the sounds. */
	private void checkOptionsMenu(Activity screen) {
		// The latest dialog is kept so that one shown earlier cannot pass the check; assertNotSame
		// needs Help to show a new Dialog.
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(screen).clickMenuItem(R.id.help_menu_item);
		assertNotSame(before, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// items and addresses are parallel arrays: each menu item has to start an ACTION_VIEW
		// Intent whose data is the string at the same index.
		int[] items = { R.id.website_menu_item, R.id.video_menu_item };
		int[] addresses = { R.string.website_address, R.string.video_tutorial_address };
		for (int i = 0; i < items.length; i++) {
			shadowOf(screen).clickMenuItem(items[i]);
			Intent view = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(screen.getString(addresses[i]), view.getDataString());
		}
		shadowOf(screen).clickMenuItem(R.id.quit_menu_item);
		assertTrue(screen.isFinishing());
		// A null pool after quit is how the test sees that the sounds were freed.
		assertNull(MBApplication.pool);
	}

	@Test
	public void eachScreenOffersHelpWebsiteVideoAndQuit() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonSelectOpponent).performClick();
		SelectOpponentActivity select = Robolectric.buildActivity(SelectOpponentActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// Both Intents are taken before any menu is tried, since getNextStartedActivity removes
		// each Intent it returns from the shadow's queue; the battle opens with the default
		// selection, as no card is tapped.
		select.findViewById(R.id.buttonDoBattle).performClick();
		Intent battle = shadowOf(select).getNextStartedActivity();
		main.findViewById(R.id.buttonPracticeArena).performClick();
		Intent practice = shadowOf(main).getNextStartedActivity();
		checkOptionsMenu(select);
		checkOptionsMenu(Robolectric.buildActivity(BattleConsoleActivity.class, battle).setup().get());
		checkOptionsMenu(Robolectric.buildActivity(PracticeArenaActivity.class, practice).setup().get());
	}
}
