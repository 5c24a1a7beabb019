/*
 * Gets one location fix and hands it to a LocationResult exactly once. getLocation registers a
 * listener on each enabled provider and schedules a fallback after WAIT_MS. The first fix to
 * arrive, or the fallback's newest last-known location, goes through report. report cancels the
 * other path and unregisters the listener before it calls back. When neither GPS nor network is
 * enabled, null is reported at once.
 */
package com.jalsazo.android.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the enabled location providers for one fix and reports it once: the fix, or after a short
 * wait the last known location, or null when no provider is enabled.
 */
public class MyLocation {
	/**
	 * Milliseconds to wait for a live fix before using the last known one.
	 */
	private static final long WAIT_MS = 20000;

	private LocationManager lm;
	private LocationResult locationResult;
	/**
	 * Never reset, so an instance delivers at most one result, even if getLocation is called
	 * again.
	 */
	private boolean reported = false;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			report(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private final Runnable lastKnown = new Runnable() {
		public void run() {
			Location best = null;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				try {
					Location location = lm.getLastKnownLocation(provider);
					// Keeps the newest fix by time. For example, a GPS fix at 1000 and a network
					// fix at 2000 give the network fix. If neither provider has one, null is
					// reported.
					if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
				} catch (SecurityException e) {
					EngageLog.LogError(e);
				}
			}
			report(best);
		}
	};

	public boolean getLocation(Context context, LocationResult result) {
		// These are set before anything can call report, because report uses both.
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (!gpsEnabled && !networkEnabled) {
			report(null);
			return false;
		}
		try {
			// Updates arrive on the main looper, the same thread as the fallback runnable.
			if (gpsEnabled) lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
			if (networkEnabled) lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener, Looper.getMainLooper());
		} catch (SecurityException e) {
			EngageLog.LogError(e);
		}
		handler.postDelayed(lastKnown, WAIT_MS);
		return true;
	}

	/**
	 * synchronized, together with the reported flag, makes a racing fix and fallback produce a
	 * single callback.
	 */
	private synchronized void report(Location location) {
		if (reported) return;
		reported = true;
		handler.removeCallbacks(lastKnown);
		lm.removeUpdates(listener);
		locationResult.gotLocation(location);
	}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
