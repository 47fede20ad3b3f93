/*
 * Stand-in for Google Maps (Play services), which no registry serves in a form this app can use:
 * it keeps the camera position and markers in memory and draws nothing. See README.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static final class Builder {
		private LatLng mTarget;
		private float mZoom, mTilt, mBearing;

		public Builder target(LatLng target) { mTarget = target; return this; }
		public Builder zoom(float zoom) { mZoom = zoom; return this; }
		public Builder tilt(float tilt) { mTilt = tilt; return this; }
		public Builder bearing(float bearing) { mBearing = bearing; return this; }

		public CameraPosition build() {
			return new CameraPosition(mTarget, mZoom, mTilt, mBearing);
		}
	}
}
