/*
 * Builds the start screen: on creation it loads fonts and the saved game state, makes sure a
 * current player exists, wires each menu button to its screen and shows the intro dialogs. Each
 * resume sets up sounds, fonts and the theme music as the preferences say, and each pause saves
 * the game state. A shared text-to-speech engine, created once, lets any caller speak through
 * ttsSpeak once the engine reports ready.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The start screen: sets the application up and opens the other screens.
 */
public class MainActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, TextToSpeech.OnInitListener {
	private static String TAG = "MainActivity";
	private static boolean DEBUG = false;

	/**
	 * Static, so one engine serves every instance of this screen and every caller of ttsSpeak;
	 * onInit sets ttsReady.
	 */
	private static TextToSpeech tts = null;
	private static boolean ttsReady = false;

	/**
	 * Parallel to screens: the button at index i opens screens[i], so both arrays must keep the
	 * same order and length.
	 */
	int[] buttonIds = {
		R.id.buttonSelectOpponent,
		R.id.buttonPracticeArena,
		R.id.buttonMagicAcademy,
		R.id.buttonSpellAlchemy,
		R.id.buttonPlayerDetails,
		R.id.buttonPreferences,
	};

	Class<?>[] screens = {
		SelectOpponentActivity.class,
		PracticeArenaActivity.class,
		MagicAcademyActivity.class,
		SpellAlchemyActivity.class,
		PlayerDetailsActivity.class,
		SettingsActivity.class,
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme);
		// The window feature must be requested before setContentView, which the platform otherwise
		// rejects.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		MBApplication.initialiseFonts();
		MBApplication.loadGameState();
		// every screen reads the current player, so there is always one
		if (MBApplication.gameState.getCurrentPlayer() == null) {
			MBApplication.gameState.addPlayer(new Player(MBApplication.getStr(R.string.defaultPlayerName)));
			// Selects the last index, making the player just added the current one as long as
			// addPlayer appends.
			MBApplication.gameState.currentSelectedPlayer = MBApplication.gameState.getNosPlayers() - 1;
		}

		((ImageView) findViewById(R.id.imageTitle)).setImageBitmap(DrawUtils.getTitleBitmap(MBApplication.getStr(R.string.app_name)));
		for (int id : buttonIds) {
			((Button) findViewById(id)).setOnClickListener(this);
		}
		findViewById(R.id.main_linear_layout).setOnLongClickListener(this);

		// Created only once per process, so later creations of this screen reuse it; readiness
		// arrives afterwards through onInit.
		if (tts == null) {
			tts = new TextToSpeech(MBApplication.ctx, this);
		}

		// the last dialog shown is on top
		if (!MBApplication.handchoiceTipShown) {
			new HandChoiceTipDialog(this, MBApplication.getStr(R.string.app_name), MBApplication.getStr(R.string.main_activity_handchoice_text), R.drawable.right_hand);
		}
		new IntroDialog(this, MBApplication.getStr(R.string.app_name), MBApplication.getStr(R.string.main_activity_intro_text), 0);
		if (MBApplication.showEULA()) {
			new EULADialog(this, MBApplication.getStr(R.string.app_name), readAsset("eula.txt"), R.drawable.main_icon_buttonised_for_eula);
		}
	}

	@Override
	public void onInit(int status) {
		// Any status other than SUCCESS leaves speech off, so ttsSpeak stays silent.
		ttsReady = (status == TextToSpeech.SUCCESS);
	}

	/**
	 * Speaks the text once the speech engine is ready; before that, nothing is said.
	 */
	public static void ttsSpeak(String text) {
		if (tts != null && ttsReady) {
			// QUEUE_ADD plays after any speech already queued instead of cutting it off.
			tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
		}
	}

	private String readAsset(String fileName) {
		String result = "";
		try {
			InputStream is = getAssets().open(fileName);
			if (is == null) {
				return MBApplication.getStr(R.string.error_asset_file_load_returned_null);
			}
			// The \\A delimiter matches only at the start of input, so next() returns the whole
			// asset as one token; an empty asset gives an empty string.
			Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
			result = s.hasNext() ? s.next() : "";
			s.close();
		} catch (Exception e) {
			if (DEBUG) Log.d(TAG, "reading asset " + fileName + " failed: " + e.getMessage());
			// Any failure yields an error message naming the file instead of throwing, so the EULA
			// dialog shows that text.
			result = MBApplication.getStr(R.string.error_reading_asset_file) + " " + fileName;
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		MBApplication.initialiseSoundPool();
		MBApplication.initialiseViewFont(findViewById(android.R.id.content));
		if (MBApplication.playBackgroundMusic())
			MBApplication.startThemeThread();
		else
			MBApplication.stopThemeThread();
	}

	@Override
	public void onPause() {
		// Saved on every pause, including when a button opens another screen.
		MBApplication.saveGameState();
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		if (MBApplication.playKeyTones())
			Audio.playKeyTone();
		// Checks every index; with distinct ids, only the matching button starts its screen.
		for (int i = 0; i < buttonIds.length; i++) {
			if (v.getId() == buttonIds[i]) {
				startActivity(new Intent(this, screens[i]));
			}
		}
	}

	@Override
	public boolean onLongClick(View view) {
		if (view.getId() == R.id.main_linear_layout)
			this.openOptionsMenu();
		// Returns true so the long click is consumed.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.main_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.help_menu_item:
				new HelpDialog(this, MBApplication.getStr(R.string.main_activity_help_text_title), MBApplication.getStr(R.string.main_activity_help_text), 0);
				return true;

			case R.id.about_menu_item:
				new HelpDialog(this, MBApplication.getStr(R.string.main_activity_about_text_title), MBApplication.getStr(R.string.main_activity_about_text) + " " + MBApplication.getAppVersion(), 0);
				return true;

			case R.id.website_menu_item:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.website_address))));
				return true;

			case R.id.video_menu_item:
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.video_tutorial_address))));
				return true;

			case R.id.quit_menu_item:
				MBApplication.stopThemeThread();
				MBApplication.pool.release();
				MBApplication.pool = null;
				finish();
				return false;
		}
		return false;
	}
}
