/*
 * Stand-in for Google Maps (Play services), which no registry serves in a form this app can use:
 * it keeps the camera position and markers in memory and draws nothing. See README.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
	final CameraPosition position;

	CameraUpdate(CameraPosition position) {
		this.position = position;
	}
}
