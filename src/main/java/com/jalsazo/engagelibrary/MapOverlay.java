/*
 * Overlay that forwards a picked GeoPoint straight to MapsActivity.updateAddress. It holds only
 * the activity.
 */
package com.jalsazo.engagelibrary;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

/**
 * Hands the point picked on MapsActivity's map to the activity. The map stand-in draws nothing, so
 * the marker is not kept.
 */
public class MapOverlay extends Overlay {
	private final MapsActivity activity;

	public MapOverlay(Drawable marker, MapsActivity activity) {
		this.activity = activity;
	}

	public void update(GeoPoint point) {
		// Passes the point on without storing it.
		activity.updateAddress(point);
	}
}
