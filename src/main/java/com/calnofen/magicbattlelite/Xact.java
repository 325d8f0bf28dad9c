/*
 * Six constants, whose ordinals follow this declaration order.
 */
package com.calnofen.magicbattlelite;

enum Xact {
	CLOSE,
	REQUEST_PROFILE_UPDATE,
	YOU_WON,
	HOST_ENDED_GAME,
	CLIENT_LEFT,
	VIBRATE
}
