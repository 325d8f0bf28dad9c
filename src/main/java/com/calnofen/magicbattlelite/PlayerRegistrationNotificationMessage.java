/*
 * Serializable message carrying only a name string, fixed by the constructor and returned by
 * getName; a null argument is stored as given.
 */
package com.calnofen.magicbattlelite;

import java.io.Serializable;

public class PlayerRegistrationNotificationMessage implements Serializable
{
	
	private static final long serialVersionUID = 8632010246516878677L;
	private String name = "";

	public String getName()
	{
		return name;
	}

	public PlayerRegistrationNotificationMessage(String name) {           
        this.name = name;
	}

}
