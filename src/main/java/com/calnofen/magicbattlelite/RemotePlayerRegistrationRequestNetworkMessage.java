/*
 * Serializable message carrying a single PlayerProfile, read back through getPlayerProfile; the
 * profile is held by reference.
 */
package com.calnofen.magicbattlelite;

import java.io.Serializable;

public class RemotePlayerRegistrationRequestNetworkMessage implements Serializable{
	private static final long serialVersionUID = 6710988728366091115L;
	PlayerProfile profile;
	
	RemotePlayerRegistrationRequestNetworkMessage(PlayerProfile profile){
		this.profile = profile;
	}
	
	public PlayerProfile getPlayerProfile(){
		return profile;
	}
}
