/*
 * Stand-in for Google Maps (Play services), which no registry serves in a form this app can use:
 * it keeps the camera position and markers in memory and draws nothing. See README.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
	private final List<Marker> mMarkers = new ArrayList<Marker>();

	public CameraPosition getCameraPosition() {
		return mCameraPosition;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.position;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		mMarkers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return mMarkers;
	}

	public void clear() {
		mMarkers.clear();
	}
}
