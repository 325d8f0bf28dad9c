/*
 * Serializable record of public fields for one player, a name and integer values, with no
 * behaviour of its own.
 */
package com.calnofen.magicbattlelite;

import java.io.Serializable;

public class PlayerProfile implements Serializable {
	
	private static final long serialVersionUID = -735647008446474427L;
	
	public String name;
	
	public int idx;
	
	public int l;
	
	public int mHP;
	public int mMP;
	
	public int pID;
	public int oID;
	
	public int wIdx;
	
	
	
	
}
