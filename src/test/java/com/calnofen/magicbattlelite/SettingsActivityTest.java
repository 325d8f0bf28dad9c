/*
 * Checks that the settings screen's buttons flip the flags MBApplication reports and the images
 * that show them, and that turning music off ends the theme thread and releases its MediaPlayer.
 * The MediaPlayer is Robolectric's shadow, so media info for the theme's resource uri is
 * registered before anything creates the player, and a create listener captures the instance for
 * later checks. The vibrator test clears the private static vibrator by reflection before the
 * screen opens.
 */
package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Before
	public void freshApplication() {
		FreshStatics.reset();
	}

	private SettingsActivity openSettings() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.buttonPreferences).performClick();
		return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	@Test
	public void aClickFlipsTheSettingThatMBApplicationReads() throws Exception {
		// the host plays the theme: MediaPlayer.create(ctx, R.raw.theme) sets this uri
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
				+ RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.theme), new MediaInfo(60000, 0));
		MediaPlayer[] theme = new MediaPlayer[1];
		// A one-element array because the lambda can only write through an effectively final
		// reference.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> theme[0] = player);
		SettingsActivity settings = openSettings();
		// Low-health announcing starts on, with the r image shown; the click swaps it to the l
		// image.
		assertTrue(MBApplication.announceLowHealth());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.imageViewButton3_1r).getVisibility());

		settings.findViewById(R.id.buttonLowHealth).performClick();
		assertFalse(MBApplication.announceLowHealth());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.imageViewButton3_1l).getVisibility());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.imageViewButton3_1r).getVisibility());

		// the theme thread plays until the click, then stops the player and ends
		Field field = MBApplication.class.getDeclaredField("themeThread");
		field.setAccessible(true);
		Thread thread = (Thread) field.get(null);
		// Polls up to 100 times at 50 ms, 5 s in all, because the theme thread creates and starts
		// the player on its own.
		for (int i = 0; i < 100 && (theme[0] == null || !theme[0].isPlaying()); i++) {
			Thread.sleep(50);
		}
		assertTrue(theme[0].isPlaying());
		assertTrue(thread.isAlive());

		settings.findViewById(R.id.buttonPlayBackgroundMusic).performClick();
		assertFalse(MBApplication.playBackgroundMusic());
		// join(5000) bounds the wait; by then the thread is expected to have released the player,
		// which the shadow reports as state END.
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(theme[0]).getState());
	}

	@Test
	public void vibrateIsRefusedWithoutAVibrator() throws Exception {
		Field vibrator = MBApplication.class.getDeclaredField("vibrator");
		vibrator.setAccessible(true);
		// The field is static, so set ignores its instance argument; with no vibrator the click is
		// expected to leave vibrate-on-damage off.
		vibrator.set(null, null);
		SettingsActivity settings = openSettings();

		settings.findViewById(R.id.buttonVibrateonDamage).performClick();
		assertFalse(MBApplication.vibrateOnDamageReceived());
	}
}
