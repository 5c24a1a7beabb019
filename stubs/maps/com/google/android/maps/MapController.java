/*
 * Stand-in for the Google Maps v1 add-on (see GeoPoint): it keeps the map's centre and zoom.
 */
package com.google.android.maps;

public class MapController {
	private GeoPoint center;
	private int zoom = 1;

	public void animateTo(GeoPoint point) {
		center = point;
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	/**
	 * Stores any level unclamped, unlike the real MapController.
	 */
	public int setZoom(int zoomLevel) {
		zoom = zoomLevel;
		return zoom;
	}
}
