package com.calnofen.magicbattlelite;

import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric gives each test a new Application, while the game's static fields outlive the
 * previous test: reset() puts them back as at a fresh start, on the new Application.
 */
class FreshStatics {

	static void reset() {
		MBApplication.ctx = RuntimeEnvironment.getApplication();
		MBApplication.gameState = new GameState();
		MBApplication.pool = null;
		MBApplication.serverExperiencePoints = 0;
		MBApplication.gestureRecognition = new GestureRecognition();
	}
}
