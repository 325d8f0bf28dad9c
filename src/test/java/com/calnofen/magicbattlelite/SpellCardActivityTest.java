/*
 * Checks that a spell card opened from the academy teaches its spell: after Learn is pressed,
 * performing that spell's gesture from the player's default set shows the perfect-performance
 * flash and the learnt announcement and marks the spell learnt. The name comes from
 * spellBook.lookupSpell(0, 2), the same level and index the card was opened at and that
 * isSpellLearnt checks.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.calnofen.gestures.GestureTestHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpellCardActivityTest {

	@Before
	public void freshApplication() {
		FreshStatics.reset();
	}

	@Test
	public void cardGradesItsGesture() {
		GestureTestHelper.bindGestureService();
		// level 1's third card, opened by a long press in the academy
		SpellCardActivity card = MagicAcademyActivityTest.openCard(
				MagicAcademyActivityTest.openFromMain(R.id.buttonMagicAcademy, MagicAcademyActivity.class), 2);
		ShadowLooper.idleMainLooper();
		Player player = MBApplication.gameState.getCurrentPlayer();
		String name = card.getString(MBApplication.spellBook.lookupSpell(0, 2).getSpellNameStringId());
		Button learn = (Button) card.findViewById(R.id.buttonLearnAction);
		assertEquals(card.getString(R.string.buttonTextLearnSpell), learn.getText().toString());
		learn.performClick();

		GestureTestHelper.performGesture(PlayerUtils.getDefaultGestureSet(player), name);
		// Both flashes are custom toasts whose text sits in flash_text_view; the second joins the
		// announcement and the name with one space.
		assertTrue(ShadowToast.showedCustomToast(card.getString(R.string.spellPerformancePerfect), R.id.flash_text_view));
		assertTrue(ShadowToast.showedCustomToast(card.getString(R.string.announcementSpellLearnt) + " " + name, R.id.flash_text_view));
		assertTrue(player.isSpellLearnt(0, 2));
	}
}
