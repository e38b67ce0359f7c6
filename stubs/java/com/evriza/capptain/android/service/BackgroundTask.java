// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain.android.service;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.evriza.capptain.LocationInfo;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Turns a Location into a LocationInfo on a background thread (looking up its address), then
 * hands the result to onPostExecute on the service's handler, unless cancelled meanwhile.
 */
abstract class BackgroundTask {
    private static final ExecutorService executor = Executors
	    .newSingleThreadExecutor(new DaemonThreadFactory());

    private volatile boolean cancelled;
    private Future future;

    final void execute(final Object[] params) {
	future = executor.submit(new Runnable() {
	    public void run() {
		final Object result = doInBackground(params);
		AppContext.getHandler().post(new Runnable() {
		    public void run() {
			if (!cancelled)
			    onPostExecute(result);
		    }
		});
	    }
	});
    }

    final boolean cancel(boolean mayInterrupt) {
	cancelled = true;
	return future != null && future.cancel(mayInterrupt);
    }

    protected Object doInBackground(Object[] params) {
	Location location = (Location) params[0];
	double lat = location.getLatitude();
	double lon = location.getLongitude();
	if (!Geocoder.isPresent())
	    return new LocationInfo(lat, lon, null, null, null, LocationInfo.STATUS_NO_ADDRESS);
	try {
	    List addresses = new Geocoder(AppContext.getContext()).getFromLocation(lat, lon, 1);
	    if (addresses == null || addresses.isEmpty())
		return new LocationInfo(lat, lon, null, null, null, LocationInfo.STATUS_NO_ADDRESS);
	    Address address = (Address) addresses.get(0);
	    return new LocationInfo(lat, lon, address.getCountryCode(), address.getAdminArea(),
		    address.getLocality(), LocationInfo.STATUS_OK);
	} catch (IOException e) {
	    // lookup failed: no status, the service keeps its previous info
	    return new LocationInfo(lat, lon, null, null, null, null);
	}
    }

    protected abstract void onPostExecute(Object result);
}
