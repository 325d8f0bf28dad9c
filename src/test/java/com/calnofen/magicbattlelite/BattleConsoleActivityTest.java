package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Gallery;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import com.calnofen.gestures.GestureRecognitionService;
import com.calnofen.gestures.GestureTestHelper;

@RunWith(RobolectricTestRunner.class)
public class BattleConsoleActivityTest {

	private ActivityController<BattleConsoleActivity> battle;
	private ServiceController<GestureRecognitionService> gestures;
	private Player player;

	@Before
	public void freshApplication() {
		FreshStatics.reset();
		player = new Player("Merlin");
		MBApplication.gameState.addPlayer(player);
		gestures = GestureTestHelper.bindGestureService();
	}

	@After
	public void endWizardThreads() throws InterruptedException {
		if (battle != null) {
			battle.pause().stop().destroy();
		}
		gestures.destroy();
		VirtualPlayer.randomNumberGenerator = new Random();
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

	/** The battle as the console keeps it (the health and magic the cards show). */
	private ConsoleStatus console() throws Exception {
		Field field = BattleConsoleActivity.class.getDeclaredField("consoleStatus");
		field.setAccessible(true);
		return (ConsoleStatus) field.get(battle.get());
	}

	private void cast(String spell) {
		GestureTestHelper.performGesture("default_gesture_set_02", spell);
	}

	@Test
	public void playerKillsTheWizardWithLearntSpellsAndTheWinIsSaved() throws Exception {
		// a level 2 player learnt Thunder: each spell costs and hits for 9
		player.setLevel(2);
		player.setMaxMagic(100);
		player.setSpellLearnt(1, 0);
		// wizard 0 has 60 health
		battleAgainst(0);
		for (int i = 0; i < 10 && player.getBattles() == 0; i++) {
			cast("Thunder");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		}
		assertEquals(1, player.getWins());
		assertEquals(0, player.getLosses());
		battle.pause();
		MBApplication.loadGameState();
		assertEquals(1, MBApplication.gameState.getCurrentPlayer().getWins());
	}

	@Test
	public void unlearntSpellAndSpellWithoutMagicAreRefused() throws Exception {
		// Thunder is learnt, Aero is not; 20 magic pays for two spells of 9
		player.setLevel(2);
		player.setSpellLearnt(1, 0);
		battleAgainst(0).pauseVirtualPlayerThread();
		cast("Aero");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(60, console().getPlayerCurrentHP(1));
		assertEquals(20, console().getPlayerCurrentMP(0));
		for (int i = 0; i < 3; i++) {
			cast("Thunder");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		}
		assertEquals(60 - 2 * 9, console().getPlayerCurrentHP(1));
		// magic comes back a little at a time
		int magic = console().getPlayerCurrentMP(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(magic + 3, console().getPlayerCurrentMP(0));
	}

	@Test
	public void wizardKillsAWeakPlayerAndTheLossIsSaved() throws InterruptedException {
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

	@Test
	public void theNextBattleIsFoughtByItsOwnWizard() throws Exception {
		// every roll is the highest: a wizard at full health casts the physical spell of its level
		VirtualPlayer.randomNumberGenerator = new Random() {
			@Override
			public int nextInt(int bound) {
				return bound - 1;
			}
		};
		// wizard 0 (level 0) waits 6 s before its first spell; the player leaves for wizard 6 (level 2)
		battleAgainst(0);
		battle.pause().stop().destroy();
		battleAgainst(6);
		long end = System.currentTimeMillis() + 8000;
		while (console().getCurrentPlayerPostedSpell(1) == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(2, console().getCurrentPlayerPostedSpell(1).getLevel());
	}
}
