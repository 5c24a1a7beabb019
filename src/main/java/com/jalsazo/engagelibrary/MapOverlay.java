package com.jalsazo.engagelibrary;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.Overlay;

/**
 * Marks the point picked on MapsActivity's map and hands it to the activity.
 */
public class MapOverlay extends Overlay {
	private final Drawable marker;
	private final MapsActivity activity;
	private GeoPoint point;

	public MapOverlay(Drawable marker, MapsActivity activity) {
		this.marker = marker;
		this.activity = activity;
	}

	public void update(GeoPoint point) {
		this.point = point;
		activity.updateAddress(point);
	}
}
