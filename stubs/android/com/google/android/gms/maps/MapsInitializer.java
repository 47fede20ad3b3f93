/*
 * Stand-in for Google Maps (Play services), which no registry serves in a form this app can use:
 * it keeps the camera position and markers in memory and draws nothing. See README.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

public final class MapsInitializer {
	public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
		if (context == null)
			throw new GooglePlayServicesNotAvailableException("no context");
	}
}
