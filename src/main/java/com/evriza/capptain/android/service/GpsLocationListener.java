package com.evriza.capptain.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

/**
 * Polls GPS while it has a fix and falls back to the network provider when GPS stops.
 */
final class GpsLocationListener implements GpsStatus.Listener {
	final Handler handler = AppContext.getHandler();
	final Runnable pollTask = new LocationPollTask(this);
	final Context context = AppContext.getContext();
	final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	final Intent intent = new Intent(context, CapptainService.class);

	Location lastLocation;

	GpsLocationListener() {
		// set intent action
		intent.setAction(context.getPackageName() + ".ON_LOCATION_CHANGED");
	}
	// cleanup
	final void stop() {
		// Clearing lastLocation makes the next fix post unconditionally.
		handler.removeCallbacks(pollTask);
		lastLocation = null;
	}

	// poll once GPS has a fix, fall back to the network provider when GPS stops
	public final void onGpsStatusChanged(int event) {
		switch (event) {
		// Removing first keeps one poll chain, since run() reposts itself.
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			// cancel pending poll
			handler.removeCallbacks(pollTask);
			// start polling
			pollTask.run();
			break;

		case GpsStatus.GPS_EVENT_STOPPED:
			// local cleanup
			handler.removeCallbacks(pollTask);
			// Reset so the first fix after a restart is always posted.
			lastLocation = null;

			// fall back to the network provider if allowed and available
			if (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") ==
				PackageManager.PERMISSION_GRANTED &&
				locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null
			) {
				// send the last known network location
				Location loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// The network fix may be null, and a null extra is still sent to the service.
				intent.putExtra("location", loc);

				// post update
				context.startService(intent);
			}
			break;

		// Polling resumes only at the next first fix.
		case GpsStatus.GPS_EVENT_STARTED:
			// stop polling of GPS
			handler.removeCallbacks(pollTask);
			break;
		}
	}
}
