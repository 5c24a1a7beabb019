/*
 * Stand-in for the Google Maps v1 add-on (see GeoPoint): something laid over a map.
 */
package com.google.android.maps;

/**
 * Lacks the real Overlay's draw and onTap methods.
 */
public abstract class Overlay {
}
