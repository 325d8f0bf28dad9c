/*
 * Static helpers that read a Player through the shared MBApplication context and spell book. They
 * turn a player into display data: a level name, an avatar bitmap, a profile, a learnt-spell list
 * and a text dump. They also copy stats between players and raise a level from experience. For
 * lobby battles, getBattleOrder pairs player indices and setLobbyBattleOrder writes those pairs
 * into lobby.battleOrder. getCommenceGameNetworkMessageFromLobby then copies profiles and that
 * order into a start message, so setLobbyBattleOrder has to run first. Every resource lookup needs
 * MBApplication.ctx to be set beforehand.
 */
package com.calnofen.magicbattlelite;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.Serializable;
import java.util.Vector;

public class PlayerUtils implements Serializable{
	
	/**
	 * The level is used directly as an index into wizard_level_names, so a level outside that
	 * array's bounds throws ArrayIndexOutOfBoundsException.
	 */
	public static String getLevelTextualDescription(Player player){
		//returns the wizard level name
		String[] wizard_level_names = MBApplication.ctx.getResources().getStringArray(R.array.wizard_level_names);
		return wizard_level_names[player.getLevel()];
	}

	public static Bitmap getAvatar(Player player) {
		//returns the avatar
		BitmapFactory.Options option = new BitmapFactory.Options();
        // ARGB_4444 stores two bytes per pixel, and a target density of 160 scales the drawable
        // for mdpi whatever the device density is.
        option.inPreferredConfig = Bitmap.Config.ARGB_4444;
        option.inTargetDensity = 160;//appropriate mdpi or standard density
        Resources res = MBApplication.ctx.getResources();
		// The drawable id is found by name at run time with getIdentifier, so the avatar name must
		// match a drawable in the package named by MBApplication.packageName.
		return BitmapFactory.decodeResource(res, res.getIdentifier(player.getAvatarDrawableName(),"drawable",MBApplication.packageName),option);
		
	}

	/**
	 * Only level, health, magic and their maximums are copied; name, avatar, experience and learnt
	 * spells on destPlayer stay as they were.
	 */
	public static void copyStats(Player srcPlayer, Player destPlayer) {
		destPlayer.setLevel(srcPlayer.getLevel());
		destPlayer.setHealth(srcPlayer.getHealth());
		destPlayer.setMagic(srcPlayer.getMagic());
		destPlayer.setMaxHealth(srcPlayer.getMaxHealth());
		destPlayer.setMaxMagic(srcPlayer.getMaxMagic());
	}

	private static final long serialVersionUID = -221228786034452452L;
	private static String TAG = "PlayerUtils";
	private static boolean DEBUG = false;

	/**
	 * Walks a fixed grid of 3 pillars by 7 styles in pillar-major order, so a player who has
	 * learnt every spell gets 21 entries, each looked up in the shared spell book.
	 */
	public static Vector<Spell> getPlayersSpellRepertoire(Player player){
		Vector<Spell> repertoire = new Vector<Spell>();
		if (DEBUG) Log.d(TAG,"getPlayersSpellRepertoire: "+player.toString());
		// 3 pillars, 7 styles each
		for (int i=0; i<3;i++){
			for (int j=0; j<7; j++){
				if (player.isSpellLearnt(i, j)){
					repertoire.add(MBApplication.spellBook.lookupSpell(i, j));
				}
			}
		}
		if (DEBUG) Log.d(TAG,repertoire.size()+" spells in repertoire");
		return repertoire;
	}

	/**
	 * Compares spellName, ignoring case, with the localized name of each learnt spell, so it
	 * matches text in the current locale's strings; the repertoire is rebuilt on every call.
	 */
	public boolean isSpellLearnt(Player player, String spellName){
		Vector<Spell> repertoire = getPlayersSpellRepertoire(player);
		for (Spell s:repertoire){
			if (spellName.equalsIgnoreCase(MBApplication.getStr(s.getSpellNameStringId()))){
				return true;
			}
		}
		return false;
	}

	/**
	 * The same lookup as the Player overload, taking a raw level index.
	 */
	public static String getLevelTextualDescription(int level) {
		//returns the wizard level name
		String[] wizard_level_names = MBApplication.ctx.getResources().getStringArray(R.array.wizard_level_names);
		return wizard_level_names[level];
	}

	/**
	 * With a null player the profile is still returned, with every field left at its initial
	 * value.
	 */
	public static PlayerProfile getProfile(Player me) {
		// gets avatar, max health, max magic, name, level and wizard
		PlayerProfile profile = new PlayerProfile();
		if (me != null) {
			profile.idx = me.getAvatarDrawableNameIdx();
			profile.mHP = me.getMaxHealth();
			profile.mMP = me.getMaxMagic();
			profile.name = me.getName();
			profile.l =  me.getLevel();
			profile.wIdx = me.getWizardIdx();
		}
		return profile;
	}
	
	
	
	/**
	 * Pairs neighbouring indices 0-1, 2-3 and so on. With 4 players: 0→1, 1→0, 2→3, 3→2. With 5
	 * players, index 4 has no partner and gets 0, while player 0 still faces 1. With 1 player,
	 * index 0 is the last one and faces itself.
	 */
	public static int getBattleOrder(int me, int nosOfPlayers) {
		// Returns the opponent of 'me'
		int opponentIdx = -1;
		if (nosOfPlayers % 2 ==0){//even number of players					
			if (me % 2 != 0){
				//odd player faces the previous player
				opponentIdx = me - 1;					
			}else{
				//even player faces the next player
				opponentIdx = me + 1;
			}
		} else { //odd number of players					
			if (me == nosOfPlayers - 1) {
				// last player has no partner and faces player 0
				opponentIdx = 0;
			} else if (me % 2 != 0){
				// odd player faces the previous player
				opponentIdx = me - 1;	
			}else{
				//even player faces the next player
				opponentIdx = me + 1;
			}

		}
		if (DEBUG)
			Log.d(TAG, "calculated battle opponent for player "
					+ me + "+ as player " + opponentIdx);

		return opponentIdx;
	}
	
	/**
	 * lobby.battleOrder needs at least as many slots as there are guests, because every guest
	 * index is written.
	 */
	public static void setLobbyBattleOrder(GameLobby lobby){
		int nosOfPlayers = lobby.getLobbyGuests().size();
		for (int me=0; me<nosOfPlayers;me++){
			lobby.battleOrder[me] = getBattleOrder(me, nosOfPlayers);
		}
	}
	
	/**
	 * Profiles and opponents are stored in the guest list's iteration order, so index i in ppList
	 * and battleOrder refers to the same guest; both arrays need room for nosOfPlayers entries.
	 */
	public static CommenceGameNetworkMessage getCommenceGameNetworkMessageFromLobby(GameLobby lobby){
		CommenceGameNetworkMessage message = new CommenceGameNetworkMessage();
		message.nosOfPlayers = lobby.getLobbyGuests().size();
		int idx =0;		
		for (GameLobby.LobbyGuest guest:lobby.getLobbyGuests()){			
			message.ppList[idx] = guest.playerProfile;
			message.battleOrder[idx] = lobby.battleOrder[idx];
			idx++;
		}
		return message;
	}
	
	/**
	 * Levels only ever rise: if experience maps to a level at or below the stored one, nothing
	 * changes. On a rise, only the level is set.
	 */
	public static boolean levelUpIfRequired(Player player){
		//checks if level up is required.  Returns false if no and updates player attributes and return true if yes.
		int level = player.getLevel();
		int levelBasedOnExperience = ExperienceModel.getLevelBasedOnExperience(player.getExperience());
		if (DEBUG){
			Log.d(TAG, "levelBasedOnExperience: "+levelBasedOnExperience);
		}
		if (level < levelBasedOnExperience){
			player.setLevel(levelBasedOnExperience);
			return true;
		}
		return false;
	}

	public static String toString(Player player){
		// A null player gives an empty string rather than an exception.
		if (player == null) return "";
		String s = "Player ("+player.getName()+")\n";
		s+="getAvatarDrawableName: "+player.getAvatarDrawableName()+"\n";
		s+="AvatarDrawableIdx: "+player.getAvatarDrawableNameIdx()+"\n";
		return s;
	}
	
	enum learnState { NOT_LEARNT,LEARNT,LOCKED};
	
	public static String getDefaultGestureSet(Player player){
		// A player for whom isRH is true gets gesture set 02; any other player gets 01.
		return player.isRH() ? "default_gesture_set_02":"default_gesture_set_01";
	}
	
}
