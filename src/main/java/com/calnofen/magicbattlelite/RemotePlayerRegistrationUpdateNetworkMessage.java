/*
 * Serializable message pairing an int myLobbyId with a PlayerProfile; the profile is read through
 * getPlayerProfile, and the lobby id is read as a field.
 */
package com.calnofen.magicbattlelite;

import java.io.Serializable;

public class RemotePlayerRegistrationUpdateNetworkMessage implements Serializable{
	private static final long serialVersionUID = 6710988728366091115L;
	int myLobbyId;
	PlayerProfile profile;
	
	RemotePlayerRegistrationUpdateNetworkMessage(int myLobbyId,PlayerProfile profile){
		this.profile = profile;
		this.myLobbyId = myLobbyId;
	}
	
	public PlayerProfile getPlayerProfile(){
		return profile;
	}
}
