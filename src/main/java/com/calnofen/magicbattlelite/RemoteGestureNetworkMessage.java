/*
 * Serializable message describing one cast: the sender and target ids, the spell name and a
 * performance string. The constructor takes playerId before opponentId.
 */
package com.calnofen.magicbattlelite;

import java.io.Serializable;

public class RemoteGestureNetworkMessage implements Serializable{
	private static final long serialVersionUID = 6838052601906861183L;
	int opponentId;
	int playerId;
	String spellName;
	String performance;
	
	RemoteGestureNetworkMessage(int playerId, int opponentId,String spellName,String perf){
		this.opponentId = opponentId;
		this.playerId = playerId;
		this.spellName = spellName;
		this.performance = perf;
	}
}
