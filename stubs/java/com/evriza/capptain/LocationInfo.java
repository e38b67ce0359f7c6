// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device location as the service reports it: coordinates and, when they could be looked up,
 * country, region and locality. The status tells how the lookup went (null: it failed).
 */
public final class LocationInfo {
    /** Address found for the coordinates. */
    public static final String STATUS_OK = "OK";
    /** No address for the coordinates (or no geocoder on the device). */
    public static final String STATUS_NO_ADDRESS = "NO_ADDRESS";

    private final double latitude;
    private final double longitude;
    private final String country;
    private final String region;
    private final String locality;
    private final String status;

    public LocationInfo(double latitude, double longitude, String country, String region,
	    String locality, String status) {
	this.latitude = latitude;
	this.longitude = longitude;
	this.country = country;
	this.region = region;
	this.locality = locality;
	this.status = status;
    }

    public double getLatitude() {
	return latitude;
    }

    public double getLongitude() {
	return longitude;
    }

    public String getCountry() {
	return country;
    }

    public String getRegion() {
	return region;
    }

    public String getLocality() {
	return locality;
    }

    public String getStatus() {
	return status;
    }

    /** The text of a location packet: a JSON object (lat, lon, and the known address parts). */
    public String encode() {
	JSONObject json = new JSONObject();
	try {
	    json.put("lat", latitude);
	    json.put("lon", longitude);
	    json.put("country", country);
	    json.put("region", region);
	    json.put("locality", locality);
	} catch (JSONException e) {
	    throw new IllegalStateException(e);
	}
	return json.toString();
    }

    /** What identifies this info: its encoded form (hashed by the service to detect changes). */
    public String getData() {
	return encode();
    }
}
