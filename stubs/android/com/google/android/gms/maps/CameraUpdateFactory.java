/*
 * Stand-in for Google Maps (Play services), which no registry serves in a form this app can use:
 * it keeps the camera position and markers in memory and draws nothing. See README.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdateFactory {
	public static CameraUpdate newCameraPosition(CameraPosition position) {
		if (position == null)
			throw new NullPointerException("CameraPosition must not be null");
		return new CameraUpdate(position);
	}
}
