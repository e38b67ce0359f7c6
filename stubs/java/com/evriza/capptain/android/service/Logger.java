// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain.android.service;

import android.util.Log;

/** Writes the service's messages to the Android log, each with its prefix. */
public final class Logger {
    private static final String TAG = "CapptainService";
    public static boolean enabled = true;

    private final String prefix;

    public Logger(String prefix) {
	this.prefix = prefix;
    }

    public void debug(String message) {
	if (enabled)
	    Log.d(TAG, prefix + message);
    }

    public void info(String message) {
	if (enabled)
	    Log.i(TAG, prefix + message);
    }

    public void error(String message) {
	if (enabled)
	    Log.e(TAG, prefix + message);
    }
}
