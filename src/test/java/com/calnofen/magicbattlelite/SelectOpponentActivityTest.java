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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SelectOpponentActivityTest {

	@Before
	public void freshApplication() {
		MBApplication.ctx = RuntimeEnvironment.getApplication();
		MBApplication.gameState = new GameState();
		MBApplication.pool = null;
		MBApplication.gestureRecognition = new GestureRecognition();
	}

	@Test
	public void tappedWizardBecomesTheOpponentOfTheBattle() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonSelectOpponent).performClick();
		Intent opened = shadowOf(main).getNextStartedActivity();
		SelectOpponentActivity select = Robolectric.buildActivity(SelectOpponentActivity.class, opened).setup().get();

		Gallery gallery = (Gallery) select.findViewById(R.id.galleryOpponentSelection);
		assertEquals(7, gallery.getAdapter().getCount());
		gallery.performItemClick(null, 4, 0);
		String name = select.getResources().getStringArray(R.array.wizard_names)[4];
		assertTrue(((TextView) select.findViewById(R.id.textViewOpponentName)).getText().toString().startsWith(name));

		select.findViewById(R.id.buttonDoBattle).performClick();
		Intent battle = shadowOf(select).getNextStartedActivity();
		assertEquals(BattleConsoleActivity.class.getName(), battle.getComponent().getClassName());
		BattleConsoleActivity console = Robolectric.buildActivity(BattleConsoleActivity.class, battle).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(name, MBApplication.gameState.getCurrentOpponent().name);
		assertEquals(4, MBApplication.gameState.getCurrentOpponent().wIdx);
	}
}
