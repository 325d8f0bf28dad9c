package com.calnofen.magicbattlelite;

import java.io.Serializable;

/**
 * A wrapper class used to send the profiles of the combatants, and the
 * battle order.
 * 
 */
public class CommenceGameNetworkMessage implements Serializable
{
	private static final long serialVersionUID = 4336819502120188330L;
	
	public int nosOfPlayers;
	public PlayerProfile[] ppList;
	public int[] battleOrder;

	
	/**
	 * Arrays are sized to maxNetworkPlayer, and slots stay null or 0 until the caller fills them.
	 */
	public CommenceGameNetworkMessage()
	{
		ppList = new PlayerProfile[MBApplication.maxNetworkPlayer];
		battleOrder = new int[MBApplication.maxNetworkPlayer];
	}

}
