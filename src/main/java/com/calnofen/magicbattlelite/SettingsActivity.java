/*
 * Shows a settings screen of on/off buttons, each backed by a boolean in the app's default
 * SharedPreferences. Five parallel arrays link each position to a button view, a preference key
 * string, an icon and a red/green orb pair, so all of them must keep the same order. When the
 * screen resumes, it draws the stored states and icons and starts or stops the theme music to
 * match. Each click flips one stored value, then reapplies the music setting and redraws every
 * button. Static helpers let other code read and write the same preferences by string resource id.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class SettingsActivity extends Activity implements OnClickListener {
	private static String	TAG	= SettingsActivity.class.getSimpleName();
	/**
	 * A compile-time false here lets every log call guarded by it be skipped.
	 */
	private static boolean	DEBUG = false;
	/**
	 * Drawable ids kept short so that buttonIconIds below reads as a compact table.
	 */
	private final int clef = R.drawable.ic_clef_and_speaker;
	private final int say = R.drawable.ic_announce;
	private final int vib = R.drawable.ic_vibrate;
	
	/**
	 * Index i in this array must match index i in buttonKeyIds, buttonIconIds, redOrbIds and
	 * greenOrbIds. The lookups in enableButton and onClick depend on that position alone.
	 */
	int[] buttonIds = {
		R.id.buttonPlayBackgroundMusic,
		R.id.buttonPlayKeyTones,
		R.id.buttonVibrateonDamage,			
		
		R.id.buttonPlaySoundEffects,
		R.id.buttonPlayersCastSpells,
		R.id.buttonPlaySpellSounds,
		R.id.buttonOpponentsCastSpells,
		R.id.buttonOpponentSpellSounds,
		
		R.id.buttonSpellPerformance,
		R.id.buttonMatchedSpells,
		R.id.buttonLowHealth,
		R.id.buttonLowMagic,
		R.id.buttonPlayerSilenced,
		R.id.buttonOpponentSilenced,
		R.id.buttonPlayerSilenceRemoved,
		R.id.buttonOpponentSilenceRemoved,
		R.id.buttonPlayerCannotCast,
		R.id.buttonInsufficientMagic,
		R.id.buttonDamageReceived,
		R.id.buttonDamageGiven,
		R.id.buttonCancelledSpells,
		R.id.buttonPlayerShellUsed,
		R.id.buttonPlayerProtectUsed,
		R.id.buttonPlayerReflectedSpell,
		R.id.buttonOpponentShellUsed,
		R.id.buttonOpponentProtectUsed,
		R.id.buttonOpponentReflectedSpell,
	};
	
	/**
	 * String resources whose text is the preference key for the button at the same position. For
	 * example, index 2 is the vibrate-on-damage key.
	 */
	int[] buttonKeyIds = {
			R.string.buttonTextPlayBackgroundMusic,
			R.string.buttonTextPlayKeyTones,
			R.string.buttonTextVibrateonDamage,			
			
			R.string.buttonTextPlaySoundEffects,
			R.string.buttonTextPlayersCastSpells,
			R.string.buttonTextPlaySpellSounds,
			R.string.buttonTextOpponentsCastSpells,
			R.string.buttonTextOpponentSpellSounds,
			
			R.string.buttonTextSpellPerformance,
			R.string.buttonTextMatchedSpells,
			R.string.buttonTextLowHealth,
			R.string.buttonTextLowMagic,
			R.string.buttonTextPlayerSilenced,
			R.string.buttonTextOpponentSilenced,
			R.string.buttonTextPlayerSilenceRemoved,
			R.string.buttonTextOpponentSilenceRemoved,
			R.string.buttonTextPlayerCannotCast,
			R.string.buttonTextInsufficientMagic,
			R.string.buttonTextDamageReceived,
			R.string.buttonTextDamageGiven,
			R.string.buttonTextCancelledSpells,
			R.string.buttonTextPlayerShellUsed,
			R.string.buttonTextPlayerProtectUsed,
			R.string.buttonTextPlayerReflectedSpell,
			R.string.buttonTextOpponentShellUsed,
			R.string.buttonTextOpponentProtectUsed,
			R.string.buttonTextOpponentReflectedSpell,
		};
	
	/**
	 * These are 3 + 3 + 2 + 19 = 27 entries, the same count as buttonIds. setButtonIcons loops
	 * over this length and indexes buttonIds with it, so this array must not be longer.
	 */
	int[] buttonIconIds = {
			clef, clef, vib,
			clef, say, clef,
			say, clef, 
			say, say, say, say, say, say, say, say, say, say, say, say, say, say, say, say, say, say, say
		};
	
	/**
	 * Orb shown when the setting at the same index is off. The numbering runs over four groups of
	 * 4, 6, 8 and 9 images, 27 in all.
	 */
	int[] redOrbIds = {
			R.id.imageViewButton1_1l, R.id.imageViewButton1_2l, R.id.imageViewButton1_3l,
			R.id.imageViewButton1_4l, R.id.imageViewButton2_1l, R.id.imageViewButton2_2l,
			R.id.imageViewButton2_3l, R.id.imageViewButton2_4l, R.id.imageViewButton2_5l,
			R.id.imageViewButton2_6l, R.id.imageViewButton3_1l, R.id.imageViewButton3_2l,
			R.id.imageViewButton3_3l, R.id.imageViewButton3_4l, R.id.imageViewButton3_5l,
			R.id.imageViewButton3_6l, R.id.imageViewButton3_7l, R.id.imageViewButton3_8l,
			R.id.imageViewButton4_1l, R.id.imageViewButton4_2l, R.id.imageViewButton4_3l,
			R.id.imageViewButton4_4l, R.id.imageViewButton4_5l, R.id.imageViewButton4_6l,
			R.id.imageViewButton4_7l, R.id.imageViewButton4_8l, R.id.imageViewButton4_9l,

	};

	/**
	 * Orb shown when the setting at the same index is on. It is the mirror of redOrbIds.
	 */
	int[] greenOrbIds = {
			R.id.imageViewButton1_1r, R.id.imageViewButton1_2r, R.id.imageViewButton1_3r,
			R.id.imageViewButton1_4r, R.id.imageViewButton2_1r, R.id.imageViewButton2_2r,
			R.id.imageViewButton2_3r, R.id.imageViewButton2_4r, R.id.imageViewButton2_5r,
			R.id.imageViewButton2_6r, R.id.imageViewButton3_1r, R.id.imageViewButton3_2r,
			R.id.imageViewButton3_3r, R.id.imageViewButton3_4r, R.id.imageViewButton3_5r,
			R.id.imageViewButton3_6r, R.id.imageViewButton3_7r, R.id.imageViewButton3_8r,
			R.id.imageViewButton4_1r, R.id.imageViewButton4_2r, R.id.imageViewButton4_3r,
			R.id.imageViewButton4_4r, R.id.imageViewButton4_5r, R.id.imageViewButton4_6r,
			R.id.imageViewButton4_7r, R.id.imageViewButton4_8r, R.id.imageViewButton4_9r,

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // The theme and the no-title request are set before setContentView, because window
	        // features must be requested before content is added.
	        setTheme(R.style.Theme);
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	        setContentView(R.layout.preferences); 
	        getWindow().setFormat(PixelFormat.TRANSLUCENT);  
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.options_menu, menu);
		return true;
	}
	
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
        switch (item.getItemId()) { 
       		case R.id.help_menu_item:
       			// The final argument is passed as 0. Its meaning is defined by HelpDialog.
       			new HelpDialog(this, MBApplication.getStr(R.string.settings_activity_help_text_title), MBApplication.getStr(R.string.settings_activity_help_text), 0);
        		return true;

            case R.id.website_menu_item:
            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.website_address))));
        		return true;

       		case R.id.quit_menu_item:
            	// Quitting releases the application-wide pool and clears the field before
            	// finishing, so any later code that uses MBApplication.pool finds null.
            	MBApplication.pool.release();
            	MBApplication.pool = null;
       			finish();
          		return false;

       		case R.id.video_menu_item:
            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MBApplication.getStr(R.string.video_tutorial_address))));
        		return true;

        }
        // Ids not handled above return false, which leaves the item for other handlers.
        return false; 
    } 

	@Override
	public void onRestart() {
		super.onRestart();
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onRestart");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onResume");
		// The order matters. Fonts are applied first, then the on/off visuals and listeners, then
		// the icons, and last the music is matched to the stored setting.
		MBApplication.initialiseViewFont(findViewById(android.R.id.content));
	    setButtonStates();
	    setButtonIcons();
		playBackgroundMusicIfRequired();
	}

	private void setButtonIcons() {
	    // The icon is set on the left of the button text, using the drawable's own size.
	    for (int i = 0; i < buttonIconIds.length; i++) {
	    	Button button = (Button) findViewById(buttonIds[i]);
	        button.setCompoundDrawablesWithIntrinsicBounds(this.getResources().getDrawable(buttonIconIds[i]), null, null, null);
	    }
	}

	private void setButtonStates() {
		// On a device without a vibrator the vibrate setting is forced off, whatever was stored,
		// before the buttons are drawn.
		if (!MBApplication.hasVibrator())
			setBooleanPreference(MBApplication.ctx, R.string.buttonTextVibrateonDamage, false);
		// Every button is redrawn, not only the changed one, so this also serves as the full
		// refresh after a click.
		for (int i = 0; i < buttonIds.length; i++) {
			enableButton(buttonIds[i]);
		}
	}


	/**
	 * Attaches this activity as the click listener. It then shows either the bright scroll with
	 * the green orb visible, or the greyed scroll with the red orb visible, based on the stored
	 * value.
	 */
	private void enableButton(int buttonId) {
		Button currentButton = (Button) findViewById(buttonId);
		currentButton.setOnClickListener(this);
		int index = getPositionInArray(buttonIds, buttonId);
		// An unset key reads as true, so on first run every button shows as on.
		boolean selected = getBooleanPreference(this, buttonKeyIds[index]);
		if (selected) {
			currentButton.setBackgroundResource(R.drawable.scroll);
			ImageView redOrb = (ImageView) findViewById(redOrbIds[index]);
			ImageView greenOrb = (ImageView) findViewById(greenOrbIds[index]);
			redOrb.setVisibility(View.INVISIBLE);
			greenOrb.setVisibility(View.VISIBLE);
		} else {
			currentButton.setBackgroundResource(R.drawable.scroll_greyed);
			ImageView redOrb = (ImageView) findViewById(redOrbIds[index]);
			ImageView greenOrb = (ImageView) findViewById(greenOrbIds[index]);
			redOrb.setVisibility(View.VISIBLE);
			greenOrb.setVisibility(View.INVISIBLE);
		}
	}


	@Override
	public void onSaveInstanceState (Bundle outState) {
		super.onSaveInstanceState(outState);	
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onSaveInstanceState");
	}

	@Override
	public void onPause() {
		// Game state is saved before super.onPause, while the activity is still fully active.
		MBApplication.saveGameState();
	    super.onPause();
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onPause");
	}
	
	@Override
	public void onStop() {
	    super.onStop();
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onStop");
	}

	@Override
	public void onDestroy() {
	    super.onDestroy();
		if (DEBUG) Log.d(TAG, this.getComponentName().getShortClassName() + " onDestroy");
	}

    /**
     * commit() writes to storage synchronously before returning. The key is the resource string's
     * text, not the numeric id.
     */
    public static void setBooleanPreference(Context ctx, int preferenceKeyId, Boolean selected) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putBoolean(ctx.getString(preferenceKeyId), selected);
		editor.commit();
    }

    public static void setStringPreference(Context ctx, int preferenceKeyId, String str) {
		Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putString(ctx.getString(preferenceKeyId), str);
		editor.commit();
    }

	/**
	 * Defaults to true when the key has never been written, which matches the on state shown on
	 * first launch.
	 */
	public static boolean getBooleanPreference(Context ctx, int preferenceKeyId) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(ctx.getString(preferenceKeyId), true);
	}

    public static String getStringPreference(Context ctx, int preferenceKeyId, String defaultStr) {
    	return PreferenceManager.getDefaultSharedPreferences(ctx).getString(ctx.getString(preferenceKeyId), defaultStr);
    }
    
    /**
     * Variant for callers that already hold the key text instead of a resource id.
     */
    public static String getStringPreference(Context ctx, String keyStr, String defaultStr) {
    	return PreferenceManager.getDefaultSharedPreferences(ctx).getString(keyStr, defaultStr);
    }

	@Override
	public void onClick(View v) {
		// The key tone plays before any other check, so it sounds even when the vibrator message
		// below stops the toggle.
		if (MBApplication.playKeyTones())
			Audio.playKeyTone();

		int id = v.getId();
		int index = getPositionInArray(buttonIds, id);
		
		// The vibrate button is the one case that does not toggle on a device without a vibrator.
		// The user gets a short yellow message, and the stored value, already forced to false by
		// setButtonStates, stays off.
		if (buttonClickedIsVibratorButNoVibratorPresent(id)) {
    		MBApplication.flashMessage(this, MBApplication.getStr(R.string.gameFlashNoVibrator), Toast.LENGTH_SHORT, Color.YELLOW);
    		return;
		}

		boolean selected = getBooleanPreference(this, buttonKeyIds[index]);
		if (DEBUG) Log.d(TAG, "click: id=" + id + " selected = " + selected);
		// The new value is the inverse of what was read. For example, an unset key reads true, so
		// the first click stores false.
		setBooleanPreference(this, buttonKeyIds[index], !selected);
		// Called after every toggle, not only for the music button. For an unchanged setting it
		// just asks again to start or stop the theme thread.
		playBackgroundMusicIfRequired();
        // The redraw comes after the write, so the visuals show the value just stored.
        setButtonStates();
	}

	private boolean buttonClickedIsVibratorButNoVibratorPresent(int id) {
		return (id == R.id.buttonVibrateonDamage) && !MBApplication.hasVibrator();
	}

	private void playBackgroundMusicIfRequired() {
		// The same default of true applies here, so music starts unless the user has switched it
		// off.
		boolean playBackground = getBooleanPreference(this, R.string.buttonTextPlayBackgroundMusic);
		if (playBackground)
			MBApplication.startThemeThread();
		else 
			MBApplication.stopThemeThread();
	}
	
	/**
	 * Linear search that returns the index of the first match. If there is no match, the last
	 * assignment leaves the final index, so an absent value in the 27-entry buttonIds gives 26. An
	 * empty array gives 0.
	 */
	private int getPositionInArray(int[] arrayToSearch, int valueToFind) {
		int retVal = 0;
		for (int i = 0; i < arrayToSearch.length; i++) {
			if (arrayToSearch[i] == valueToFind) {
				retVal = i;
				break;
			}
			// Runs only for non-matching elements and tracks the last index checked, which is what
			// gets returned when nothing matches.
			retVal = i;
		}
		return retVal;
	}
	
}
