/*
 * Plays rounds in the practice arena against its built-in opponent, with gestures fed through
 * GestureTestHelper and the static PracticeArenaActivity.randomNumberGenerator replaced where a
 * test needs a known opponent spell. Each test binds the gesture service, adds one player whose
 * learnt spells and health it sets, opens the arena from the start screen and starts a round. The
 * opponent runs on a PracticeThread whose results reach the screen through the main looper, so the
 * helpers alternate short real sleeps with idling the looper. The teardown destroys the arena and
 * the service, restores the generator and interrupts every PracticeThread so none outlives its
 * test.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import com.calnofen.gestures.GestureRecognitionService;
import com.calnofen.gestures.GestureTestHelper;

@RunWith(RobolectricTestRunner.class)
public class PracticeArenaActivityTest {

	/**
	 * Kept as a field so the teardown can end the arena the test opened last, and so a test can
	 * destroy its first arena before opening another.
	 */
	private ActivityController<PracticeArenaActivity> arena;
	private Player player;
	private ServiceController<GestureRecognitionService> gestures;

	@Before
	public void freshApplication() {
		FreshStatics.reset();
		player = new Player("Merlin");
		MBApplication.gameState.addPlayer(player);
		gestures = GestureTestHelper.bindGestureService();
	}

	@After
	public void endPracticeThreads() throws InterruptedException {
		// Null when the test never reached openArena.
		if (arena != null) {
			arena.pause().stop().destroy();
		}
		gestures.destroy();
		// Restored because the generator is static: an override returning a fixed index would
		// otherwise choose the opponent's spells in later tests.
		PracticeArenaActivity.randomNumberGenerator = new Random();
		// the practice thread is static and waits 10 s between casts: wake it so it ends now
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof PracticeArenaActivity.PracticeThread) {
				t.interrupt();
				// join waits at most 2 s, so a thread that ignores the interrupt slows the
				// teardown but cannot hang it.
				t.join(2000);
			}
		}
	}

	/** From the start screen to the practice arena. */
	private PracticeArenaActivity openArena() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonPracticeArena).performClick();
		arena = Robolectric.buildActivity(PracticeArenaActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		return arena.get();
	}

	/** Runs the main looper while the practice thread works, until Start is offered again. */
	private void runUntilStopped(PracticeArenaActivity activity, long realMillis) throws InterruptedException {
		// The practice thread runs in real time while the work it posts runs only when the looper
		// is idled, so both are needed; each pass also moves the looper clock 200 ms so delayed
		// posts come due.
		long end = System.currentTimeMillis() + realMillis;
		// Ends once Start is enabled again, the sign that the round has stopped, or when
		// realMillis have passed; callers assert afterwards, so a timeout shows as a failed
		// assertion.
		while (!activity.findViewById(R.id.buttonStart).isEnabled() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		}
	}

	@Test
	public void withNoLearntSpellTheArenaSaysSoAndOffersStartAgain() throws InterruptedException {
		PracticeArenaActivity activity = openArena();
		activity.findViewById(R.id.buttonStart).performClick();
		assertFalse(activity.findViewById(R.id.buttonStart).isEnabled());
		runUntilStopped(activity, 5000);
		assertTrue(activity.findViewById(R.id.buttonStart).isEnabled());
		assertFalse(activity.findViewById(R.id.buttonStop).isEnabled());
		Toast flash = ShadowToast.getLatestToast();
		assertEquals(activity.getString(R.string.gameFLashNoSpells),
				((TextView) flash.getView().findViewById(R.id.flash_text_view)).getText().toString());
	}

	/** Starts a round and runs the main looper until the opponent's first spell is in play. */
	private ConsoleStatus startRound(PracticeArenaActivity activity) throws Exception {
		activity.findViewById(R.id.buttonStart).performClick();
		// consoleStatus is private, so it is read by reflection; renaming that field breaks these
		// tests when they run, not when they compile.
		Field field = PracticeArenaActivity.class.getDeclaredField("consoleStatus");
		field.setAccessible(true);
		ConsoleStatus console = (ConsoleStatus) field.get(activity);
		waitForOpponentSpell(console);
		return console;
	}

	/** Runs the main looper until the opponent's next spell is in play. */
	private void waitForOpponentSpell(ConsoleStatus console) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Index 1 is the opponent and index 0 the player, as the HP and MP checks use them; idle
		// runs only tasks already due, without moving the clock, and real time is capped at 5 s.
		while (console.getCurrentPlayerPostedSpell(1) == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void matchAnsweredInTimeDoesNoHarm() throws Exception {
		// the opponent challenges with the player's only spell; one landed challenge kills
		player.setSpellLearnt(0, 0);
		player.setMaxHealth(3);
		PracticeArenaActivity activity = openArena();
		ConsoleStatus console = startRound(activity);
		// After the matching Aero gesture 7 s of looper time pass; full HP of 3, no loss and a
		// still disabled Start show the challenge was answered and the round goes on.
		GestureTestHelper.performGesture("default_gesture_set_02", "Aero");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(3, console.getPlayerCurrentHP(0));
		assertEquals(0, player.getLosses());
		assertFalse(activity.findViewById(R.id.buttonStart).isEnabled());
	}

	@Test
	public void matchMissedLetsTheChallengeHit() throws Exception {
		player.setSpellLearnt(0, 0);
		player.setMaxHealth(3);
		PracticeArenaActivity activity = openArena();
		startRound(activity);
		// No gesture is made, so the round is left to end by itself with one loss and no win.
		runUntilStopped(activity, 5000);
		assertEquals(1, player.getLosses());
		assertEquals(0, player.getWins());
	}

	@Test
	public void defendReflectsTheAttackOntoTheOpponent() throws Exception {
		player.setSpellLearnt(1, 5);
		player.setMaxHealth(3);
		PracticeArenaActivity activity = openArena();
		// This click switches the arena to DEFEND; without it the arena stays in MATCH, which
		// aNewArenaIsPlayedByItsOwnOpponent relies on after reopening.
		activity.findViewById(R.id.imageViewPracticeMode).performClick();
		startRound(activity);
		GestureTestHelper.performGesture("default_gesture_set_02", "Reflect");
		runUntilStopped(activity, 5000);
		// One win and no loss: the reflected attack ends the round in the player's favour.
		assertEquals(1, player.getWins());
		assertEquals(0, player.getLosses());
	}

	@Test
	public void defendShellBlocksOneSpellAndIsUsedUp() throws Exception {
		// the opponent always casts Aero, which is not physical
		PracticeArenaActivity.randomNumberGenerator = new Random() {
			@Override
			public int nextInt(int bound) {
				// Every nextInt returns 0 whatever the bound, so each choice made with the
				// generator takes its first option.
				return 0;
			}
		};
		player.setSpellLearnt(1, 6);
		PracticeArenaActivity activity = openArena();
		activity.findViewById(R.id.imageViewPracticeMode).performClick();
		ConsoleStatus console = startRound(activity);
		// Health is read once the first spell is posted, so any later drop comes from that Aero or
		// the next one.
		int health = console.getPlayerCurrentHP(0);
		GestureTestHelper.performGesture("default_gesture_set_02", "Shell");
		// Two seconds let the cast Shell reach the rack before it is checked; the next 7 s let the
		// posted Aero resolve against it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(console.isSpellInPlayerRack(0, PlayersRack.RackSpell.SHELL));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(health, console.getPlayerCurrentHP(0));
		assertFalse(console.isSpellInPlayerRack(0, PlayersRack.RackSpell.SHELL));

		// wake the practice thread from its 10 s wait: its next Aero hits
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof PracticeArenaActivity.PracticeThread) {
				// notify must be called while holding the monitor of the object it wakes, hence
				// synchronized on the thread object.
				synchronized (t) {
					t.notify();
				}
			}
		}
		waitForOpponentSpell(console);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		// With the Shell used up, the second Aero has to bring health below the value read before.
		assertTrue(console.getPlayerCurrentHP(0) < health);
	}

	@Test
	public void underATurkishLocaleIceIsCastAndDispelEnds() throws Exception {
		// the opponent always casts Ice, the fourth level 0 spell
		PracticeArenaActivity.randomNumberGenerator = new Random() {
			@Override
			public int nextInt(int bound) {
				return 3;
			}
		};
		player.setSpellLearnt(2, 6);
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR"));
		try {
			PracticeArenaActivity activity = openArena();
			activity.findViewById(R.id.imageViewPracticeMode).performClick();
			ConsoleStatus console = startRound(activity);
			assertEquals(activity.getString(R.string.spellNameIce),
					activity.getString(console.getCurrentPlayerPostedSpell(1).getSpellNameStringId()));
			// a static spell is posted 2 s after its cast, and its status ends 1 s later
			GestureTestHelper.performGesture("default_gesture_set_02", "Dispel");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			// MP below its maximum shows Dispel was cast; Dispel gone from the rack shows its
			// status ended within the 4 s.
			assertTrue(console.getPlayerCurrentMP(0) < console.getPlayerMaxMP(0));
			assertFalse(console.isSpellInPlayerRack(0, PlayersRack.RackSpell.DISPEL));
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aNewArenaIsPlayedByItsOwnOpponent() throws Exception {
		// the opponent casts the first spell it may: Aero in DEFEND, Thunder (the one learnt) in MATCH
		PracticeArenaActivity.randomNumberGenerator = new Random() {
			@Override
			public int nextInt(int bound) {
				return 0;
			}
		};
		player.setSpellLearnt(1, 0);
		PracticeArenaActivity activity = openArena();
		activity.findViewById(R.id.imageViewPracticeMode).performClick();
		startRound(activity);
		// the player leaves the arena in DEFEND and starts a new one, in MATCH, within 10 s
		arena.pause().stop().destroy();
		activity = openArena();
		ConsoleStatus console = startRound(activity);
		waitForOpponentSpell(console);
		assertEquals(Spell.SpellType.THUNDER, console.getCurrentPlayerPostedSpell(1).getSpellType());
	}
}
