package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Gallery;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BattleConsoleActivityTest {

	private ActivityController<BattleConsoleActivity> battle;

	@Before
	public void freshApplication() {
		MBApplication.ctx = RuntimeEnvironment.getApplication();
		MBApplication.gameState = new GameState();
		MBApplication.pool = null;
		MBApplication.gestureRecognition = new GestureRecognition();
	}

	@After
	public void endWizardThreads() throws InterruptedException {
		if (battle != null) {
			battle.pause().stop().destroy();
		}
		// the wizard's thread is static and sleeps between casts: wake it so it ends now
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof BattleConsoleActivity.virtualPlayerThread) {
				t.interrupt();
				t.join(2000);
			}
		}
	}

	/** From the start screen to the battle against the wizard tapped in the gallery. */
	private BattleConsoleActivity battleAgainst(int wizard) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonSelectOpponent).performClick();
		SelectOpponentActivity select = Robolectric.buildActivity(SelectOpponentActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		((Gallery) select.findViewById(R.id.galleryOpponentSelection)).performItemClick(null, wizard, 0);
		select.findViewById(R.id.buttonDoBattle).performClick();
		Intent intent = shadowOf(select).getNextStartedActivity();
		battle = Robolectric.buildActivity(BattleConsoleActivity.class, intent).setup();
		return battle.get();
	}

	/** Runs the battle (main looper and the wizard's real-time thread) until the player has fought it. */
	private void fightUntilOver(Player player, int battles, long realMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + realMillis;
		while (player.getBattles() < battles && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	@Test
	public void wizardKillsAWeakPlayerAndTheLossIsSaved() throws InterruptedException {
		Player player = new Player("Merlin");
		MBApplication.gameState.addPlayer(player);
		player.setMaxHealth(1);
		// wizard 6 casts every 3 s, level 2 spells
		battleAgainst(6);
		fightUntilOver(player, 1, 40000);
		assertEquals(1, player.getLosses());
		assertEquals(0, player.getWins());
		battle.pause();
		MBApplication.loadGameState();
		assertEquals(1, MBApplication.gameState.getCurrentPlayer().getLosses());
	}
}
