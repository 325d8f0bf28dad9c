package com.calnofen.magicbattlelite;

import java.io.Serializable;

/**
 * A command that is used to send console commands between a client and
 * a server.
 * 
 */

public class CommandNetworkMessage implements Serializable
{
	/**
	 * Fixed so commands sent by the peer still deserialize.
	 */
	private static final long serialVersionUID = 8301290376645758289L;
	
	Xact act;
	
	public CommandNetworkMessage(Xact action)
	{
		act = action;
	}
}
