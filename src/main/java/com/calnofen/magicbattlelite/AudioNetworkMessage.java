package com.calnofen.magicbattlelite;

import java.io.Serializable;

/**
 * This class is used to hold the data necessary to play sounds on a
 * client or server from the remote player. 
 * 
 * A type is set to determine how the sound will be played, and a sound or text is used to 
 * play the sound.
 * 
 */

public class AudioNetworkMessage implements Serializable
{
	/**
	 * Both devices must hold the same value, or messages from the peer fail to deserialize.
	 */
	private static final long serialVersionUID = 7923654059248530119L;

	String type;
	String sound;

	/**
	 * The argument order is type then value, the reverse of the field assignments.
	 */
	AudioNetworkMessage(String sndType, String sndValue)
	{
		sound = sndValue;
		type = sndType;
	}
}
