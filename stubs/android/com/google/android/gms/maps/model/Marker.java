/*
 * Stand-in for Google Maps (Play services), which no registry serves in a form this app can use:
 * it keeps the camera position and markers in memory and draws nothing. See README.
 */
package com.google.android.gms.maps.model;

public final class Marker {
	private LatLng mPosition;
	private final String mTitle;
	private final String mSnippet;

	public Marker(MarkerOptions options) {
		mPosition = options.position;
		mTitle = options.title;
		mSnippet = options.snippet;
	}

	public void setPosition(LatLng position) { mPosition = position; }
	public LatLng getPosition() { return mPosition; }
	public String getTitle() { return mTitle; }
	public String getSnippet() { return mSnippet; }
}
