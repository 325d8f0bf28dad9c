/*
 * Static rules that turn experience points into a level, a maximum health and a maximum magic, and
 * that record battle results on a Player. Each of the three derivations counts how many ascending
 * thresholds the experience has reached. Level thresholds are 2000 and 4000, and health and magic
 * add 10 per threshold reached. A win or loss first adds its bonus experience, which is 0 for both
 * as set here. If the Player reports a level-up, a flash and an optional sound follow, and only
 * then is the result counted.
 */
package com.calnofen.magicbattlelite;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;

public class ExperienceModel {
		
	private static String TAG = "ExperienceModel";
	private static boolean DEBUG;
	
	private static int winBonus = 0;
	private static int lossBonus = 0;
	
	/**
	 * All three tables must stay in ascending order, because the loops below stop at the first
	 * threshold that has not been reached.
	 */
	private static int[] experienceLevelThresholds = new int[]{ 2000, 4000 };
	private static int[] healthLevelThreshold = new int[]{ 0,0,0,1000,2000,3000,4000,5000,6000,7000 };
	private static int[] magicLevelThreshold = new int[]{ 0,0,1000,2000,3000,4000,5000,6000,7000,8000 };
	
	/**
	 * For example, 1500 gives 500 and 3000 gives 1000. At 4000 or more it returns 0, which callers
	 * such as DrawUtils.getPlayerStatsTable treat as maximum level.
	 */
	public static int getExperienceToNextLevel(int existingExperience) {
		int expToNextLevel = 0;		
		if (existingExperience < experienceLevelThresholds[0]) {
			expToNextLevel = experienceLevelThresholds[0] - existingExperience;
		} else if (existingExperience < experienceLevelThresholds[1]) {
			expToNextLevel = experienceLevelThresholds[1] - existingExperience;
		}
		return expToNextLevel;
	}
	
	/**
	 * Counts leading thresholds at or below the experience, 10 points each. For example, 2500
	 * passes 0, 0, 0, 1000 and 2000 for 50. Any experience of 0 or more gives at least 30, the cap
	 * is 100, and negative experience gives 0.
	 */
	public static int getMaxHealthBasedOnExperience(int existingExperience) {
		int maxHealth = 0;
		for (int i = 0; i < healthLevelThreshold.length; i++) {
			if (healthLevelThreshold[i] <= existingExperience) {
				maxHealth += 10;
			} else {
				break;
			}
		}
		return maxHealth;
	}
	
	/**
	 * Same counting over the magic table: 2500 passes 0, 0, 1000 and 2000 for 40. Experience of 0
	 * or more gives at least 20, and the cap is 100.
	 */
	public static int getMaxMagicBasedOnExperience(int existingExperience) {
		int maxMagic = 0;
		for (int i = 0; i < magicLevelThreshold.length; i++) {
			if (magicLevelThreshold[i] <= existingExperience) {
				maxMagic += 10;
			} else {
				break;
			}
		}
		return maxMagic;
	}
	
	/**
	 * Returns 0 below 2000, 1 from 2000, and 2 from 4000 upward.
	 */
	public static int getLevelBasedOnExperience(int existingExperience) {
		int playerLevel = 0;
		for (int i = 0; i < experienceLevelThresholds.length; i++) {
			if (experienceLevelThresholds[i] <= existingExperience) {
				playerLevel++;
			} else {
				break;
			}
		}
		return playerLevel;
	}
	
	public static void addSpellCastExperience(Activity a, Player p, String performance) {
		
		int bonus = 0;
		
		if (performance.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformancePoor))) {
			bonus = 0;
		} 
		else if (performance.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformanceGood))) {
			bonus = 0;
		}
		else if (performance.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformanceVeryGood))) {
			bonus = 0;
		}
		else if (performance.equalsIgnoreCase(MBApplication.getStr(R.string.spellPerformancePerfect))) {
			bonus = 0;
		}
		
	}
	
	public static void addWinToPlayersStats(Activity a, Player p) {
		// Experience is added before the win is counted, so the level shown in the flash is
		// already the new one.
		if (p.addExperienceAndCheckIfLeveledUp(winBonus)) {
			showLevelUpFlash(a, p);
		}
		p.addWin();
	}
	
	public static void addLossToPlayersStats(Activity a, Player p) {
		if (p.addExperienceAndCheckIfLeveledUp(lossBonus)) {
			showLevelUpFlash(a, p);
		}
		p.addLoss();
	}
	
	public static void showLevelUpFlash(Activity a, Player p) {
		// getLevelTextualDescription is read after the experience was added, so the flash names
		// the level just reached.
		MBApplication.displayStarFlash(a, MBApplication.getStr(R.string.textViewLevelUp) + "\n" +  
			MBApplication.getStr(R.string.textViewLevelUpYouAreNow) + "\n" + 
			p.getLevelTextualDescription(),
			Gravity.CENTER, 15, Color.RED);
			// The sound plays only when sound effects are enabled in MBApplication.
			if (MBApplication.playSoundEffects()) {
				Audio.playSound(Audio.Sound.sitar_fandango, 0);
			}
		}
}
