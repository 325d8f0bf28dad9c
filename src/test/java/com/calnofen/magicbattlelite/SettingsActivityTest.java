package com.calnofen.magicbattlelite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
	public void aClickFlipsTheSettingThatMBApplicationReads() {
		SettingsActivity settings = openSettings();
		assertTrue(MBApplication.announceLowHealth());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.imageViewButton3_1r).getVisibility());

		settings.findViewById(R.id.buttonLowHealth).performClick();
		assertFalse(MBApplication.announceLowHealth());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.imageViewButton3_1l).getVisibility());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.imageViewButton3_1r).getVisibility());

		// background music stops at once
		settings.findViewById(R.id.buttonPlayBackgroundMusic).performClick();
		assertFalse(MBApplication.playBackgroundMusic());
		assertTrue(MBApplication.terminateThemeThread);
	}

	@Test
	public void vibrateIsRefusedWithoutAVibrator() throws Exception {
		Field vibrator = MBApplication.class.getDeclaredField("vibrator");
		vibrator.setAccessible(true);
		vibrator.set(null, null);
		SettingsActivity settings = openSettings();

		settings.findViewById(R.id.buttonVibrateonDamage).performClick();
		assertFalse(MBApplication.vibrateOnDamageReceived());
	}
}
