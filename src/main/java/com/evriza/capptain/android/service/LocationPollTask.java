package com.evriza.capptain.android.service;

import android.location.Location;
import android.location.LocationManager;

/**
 * Reschedules itself every 60 seconds and posts a location only after a move of at least 10
 * metres.
 */
final class LocationPollTask implements Runnable {

	private GpsLocationListener owner;

	LocationPollTask(GpsLocationListener owner) {
		this.owner = owner;
	}

	public final void run() {
		// fetch last fix
		Location loc = owner.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// any fix available ?
		if (loc != null)
			// moved enough since the previous one ?
			if (owner.lastLocation == null || loc.distanceTo(owner.lastLocation) >= 10) {
				// Stored before posting, so the next distance check is measured from this fix.
				owner.lastLocation = loc;

				// post update
				owner.intent.putExtra("location", owner.lastLocation);
				owner.context.startService(owner.intent);
			}
		// keep polling
		owner.handler.postDelayed(owner.pollTask, 60000L);
	}
}
