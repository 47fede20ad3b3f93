/*
 * Stand-in for Google Maps (Play services), which no registry serves in a form this app can use:
 * it keeps the camera position and markers in memory and draws nothing. See README.
 */
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
	public GooglePlayServicesNotAvailableException(String message) {
		super(message);
	}
}
