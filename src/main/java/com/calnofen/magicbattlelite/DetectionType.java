/*
 * Defines three detection modes and maps each constant to its on-screen label through the switch
 * in getDisplayName.
 */
package com.calnofen.magicbattlelite;

public enum DetectionType {
	ACCELEROMETER,
	HAARCASCADES,
	CAMSHIFT;
	
	public String getDisplayName() {
		String txt = "";
		
		switch (this) {
		case ACCELEROMETER:
			txt = "Accelerometer";
			break;
		case HAARCASCADES:
			txt = "Haar Hand Detection";
			break;
		case CAMSHIFT:
			txt = "Camshift Hand Detection";
			break;
		}
		
		return txt;
	}
}
