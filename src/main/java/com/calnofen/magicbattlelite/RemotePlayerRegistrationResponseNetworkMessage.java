/*
 * Serializable message pairing an int yourId with a PlayerProfile; both fields are package-private
 * and have no getters.
 */
package com.calnofen.magicbattlelite;

import java.io.Serializable;

public class RemotePlayerRegistrationResponseNetworkMessage implements Serializable{
	private static final long serialVersionUID = 5729571068503018130L;
	PlayerProfile p;
	int yourId;
	
	public RemotePlayerRegistrationResponseNetworkMessage(int yourId, PlayerProfile profile){
		this.yourId=yourId;
		this.p = profile;
	}
}
