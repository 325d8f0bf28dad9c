/*
 * Stand-in for the Tapjoy SDK's error of a failed request.
 */
package com.tapjoy;

public class TJError {
	public final String message;

	public TJError(String message) {
		this.message = message;
	}
}
