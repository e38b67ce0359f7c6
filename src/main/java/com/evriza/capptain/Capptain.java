/*
 * Groups static constants naming the API domain, identifier and level.
 */
package com.evriza.capptain;

public class Capptain {

	public static final String API_DOMAIN = "api.prod.capptain.com";
	public static final String API_ID = "YOUR_CAPPTAIN_API_ID";
	public static final int API_LEVEL = 9;

}
