/*
 * Stand-in for the Tapjoy SDK's placement: a request finds no content.
 */
package com.tapjoy;

public class TJPlacement {
	private final String name;
	private final TJPlacementListener listener;

	TJPlacement(String name, TJPlacementListener listener) {
		this.name = name;
		this.listener = listener;
	}

	public String getName() {
		return name;
	}

	public boolean isContentAvailable() {
		return false;
	}

	public void requestContent() {
		listener.onRequestSuccess(this);
	}

	public void showContent() {
	}
}
