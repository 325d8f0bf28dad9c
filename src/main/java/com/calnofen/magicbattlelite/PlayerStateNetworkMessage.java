/*
 * Serializable state message with six rack flags, three spell-queue slots and ten stat slots, all
 * allocated with default values in the constructor. The stats enum lists five names, fewer than
 * the ten slots.
 */
package com.calnofen.magicbattlelite;

import java.io.Serializable;

public class PlayerStateNetworkMessage implements Serializable {
	
	private static final long serialVersionUID = 932661191562332837L;
	
	boolean[] playerRack;
	int[]     spellQueue;
	int [] playerStats;
	
	enum stats{
		currentHP, 
		currentMP,
		currentPostedSpellHP,
		playerId,
		messageRef;
	}
	
	public PlayerStateNetworkMessage()
	{
		playerRack = new boolean[6];
		spellQueue = new int[3];
		
		playerStats = new int [10];
	}

}
