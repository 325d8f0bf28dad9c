/*
 * Defines the instrument kinds, currently only MAGIC, each with its display name.
 */
package com.calnofen.magicbattlelite;

public enum InstrumentType
{
	MAGIC;
	
	public String getDisplayName()
	{
		String result = "";
		
		switch(this)
		{
		case MAGIC:
			result="Magic";
			break;
		}
		
		return result;
	}
	
	
}
