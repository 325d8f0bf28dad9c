/*
 * Serializable message holding one name string, set in the constructor and read through getName.
 */
package com.calnofen.magicbattlelite;

import java.io.Serializable;

public class PlayerJoinedNotificationMessage implements Serializable
{
	
	private static final long serialVersionUID = 4421799698379568326L;
	private String name = "";

	public String getName()
	{
		return name;
	}

	public PlayerJoinedNotificationMessage(String name) {           
        this.name = name;
	}

}
