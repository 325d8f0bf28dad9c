/*
 * Serializable message carrying one int, deadId, copied from the constructor argument.
 */
package com.calnofen.magicbattlelite;

import java.io.Serializable;

public class PlayerIsDeadNetworkMessage implements Serializable{

	private static final long serialVersionUID = -5510578235151165673L;
	
	int deadId;
	public PlayerIsDeadNetworkMessage(int unique)
	{
		this.deadId = unique;
	}

}
