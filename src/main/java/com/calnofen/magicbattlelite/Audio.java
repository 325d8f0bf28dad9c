/*
 * Plays spell and interface sounds and speaks spell announcements, each gated by an application
 * setting. Every sound is found by passing its Sound ordinal, with InstrumentType.MAGIC, to the
 * shared voicings lookup, then playing the result through the shared pool.
 */
package com.calnofen.magicbattlelite;

import android.util.Log;

/*
 * Used to announce spell sounds and configuration options based on spell activity. 
 */

public class Audio 
{
	private static String TAG = "Audio";
	private static boolean DEBUG = false;

	/**
	 * Ordinals are the lookup indices, so reordering or inserting constants changes the index each
	 * sound passes to getVoicing; spell sounds come first, up to dispel.
	 */
	public enum Sound 
	{ 
		aero, 
		thunder, 
		tornado, 
		gaia, 
		meteor, 
		gravity,
		firestorm, 
		lightning, 
		fission, 
		ice, 
		wave, 
		torrent, 
		claw, 
		flail, 
		sword,
		heal, 
		protect, 
		reflect,	
		shell,	
		silence,
		dispel,    	// end spells
		button_click_digi_bells,
		scan,
		stamp,
		happy_fantasia_riff,
		sitar_fandango,
		damage_thump,
		dramatic_end,
		winner,
		success,
		notification
	};   


	public static void playSpellSound(Spell spell)
	{
		MBApplication.pool.play(MBApplication.voicings.getVoicing(spell.getSpellSound().ordinal(), InstrumentType.MAGIC), 1, 1, 0, 0, 1f);
	}

	/**
	 * detectText is both spoken and used as the spell book name that selects the sound, so it must
	 * match a spell name.
	 */
	public static void gestureRecognised( String detectText, String performanceText)
	{
		// announce spell cast
		if (MBApplication.announceCastSpells())
			MainActivity.ttsSpeak(detectText );

		// announce description of casting
		if (MBApplication.announceSpellPerformance())
			MainActivity.ttsSpeak(performanceText );

		// play spell casting sound
		if (MBApplication.playSpellSounds())
			playSpellSound(MBApplication.spellBook.getSpellByName(detectText));
	}


	/**
	 * The spell name is spoken before the incoming phrase, unlike the static variant, which speaks
	 * its phrase first.
	 */
	public static void opponentGestureRecognisedProjectable(String detectText)
	{
		// announce spell cast
		if (MBApplication.announceOpponentCastSpells())
			MainActivity.ttsSpeak(detectText + " " + MBApplication.getStr(R.string.announceIncoming));

		// play spell casting sound
		if (MBApplication.playOpponentSpellSounds())
			playSpellSound(MBApplication.spellBook.getSpellByName(detectText));
	}


	public static void opponentGestureRecognisedStatic(String detectText)
	{
		// announce spell cast
		if (MBApplication.announceOpponentCastSpells())
		{
			MainActivity.ttsSpeak(MBApplication.getStr(R.string.announceOpponentStatic) + " " + detectText);
        }

		// play spell casting sound
		if (MBApplication.playOpponentSpellSounds())
			playSpellSound(MBApplication.spellBook.getSpellByName(detectText));
	}

	public static void playKeyTone()
	{
		MBApplication.pool.play(MBApplication.voicings.getVoicing(Sound.button_click_digi_bells.ordinal(), InstrumentType.MAGIC), 1, 1, 0, 0, 1f);
	}

	/**
	 * repeat goes where the other calls pass 0, so it controls replays of the same voicing.
	 */
	public static void playSound(Audio.Sound sound, int repeat)
	{
		if(DEBUG)Log.d(TAG,"playSound (count = " + repeat + "): " + sound.name());

		MBApplication.pool.play(MBApplication.voicings.getVoicing(sound.ordinal(), InstrumentType.MAGIC), 1, 1, 0, repeat, 1f);
	}
}
