// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.evriza.capptain.CapptainClient;

/**
 * Tells its listener when this service's client connects and disconnects (the connected and
 * disconnected broadcasts), and, while tracking, when an application package is replaced (a new
 * version) or removed: its connection to the service is gone.
 */
final class StatusMonitor {
    /** Hears of the connection status and of packages that are gone. */
    interface StatusListener {
	void onConnectionUp();

	void onConnectionDown();

	void onPackageDisconnected(String packageName);
    }

    private static final String ACTION_CONNECTED = "com.evriza.capptain.intent.action.CONNECTED";
    private static final String ACTION_DISCONNECTED = "com.evriza.capptain.intent.action.DISCONNECTED";
    private static final String EXTRA_SERVICE_PACKAGE = "com.evriza.capptain.intent.extra.SERVICE_PACKAGE";

    private final StatusListener listener;
    private final Context context = AppContext.getContext();
    private BroadcastReceiver connectionReceiver;
    private BroadcastReceiver packageReceiver;

    /** The client's status reaches the monitor through the connected and disconnected broadcasts. */
    StatusMonitor(CapptainClient client, StatusListener listener) {
	this.listener = listener;
	connectionReceiver = new BroadcastReceiver() {
	    public void onReceive(Context c, Intent intent) {
		if (!context.getPackageName().equals(intent.getStringExtra(EXTRA_SERVICE_PACKAGE)))
		    return;
		if (ACTION_CONNECTED.equals(intent.getAction()))
		    StatusMonitor.this.listener.onConnectionUp();
		else
		    StatusMonitor.this.listener.onConnectionDown();
	    }
	};
	IntentFilter filter = new IntentFilter(ACTION_CONNECTED);
	filter.addAction(ACTION_DISCONNECTED);
	register(connectionReceiver, filter);
    }

    /** Starts listening for replaced and removed packages. */
    void startTracking() {
	if (packageReceiver != null)
	    return;
	packageReceiver = new BroadcastReceiver() {
	    public void onReceive(Context c, Intent intent) {
		Uri data = intent.getData();
		// a replaced package also gets a removed broadcast first: it counts once
		if (data != null && (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())
			|| !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)))
		    listener.onPackageDisconnected(data.getSchemeSpecificPart());
	    }
	};
	IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_REMOVED);
	filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
	filter.addDataScheme("package");
	register(packageReceiver, filter);
    }

    void stopTracking() {
	if (packageReceiver != null) {
	    context.unregisterReceiver(packageReceiver);
	    packageReceiver = null;
	}
    }

    void shutdown() {
	stopTracking();
	if (connectionReceiver != null) {
	    context.unregisterReceiver(connectionReceiver);
	    connectionReceiver = null;
	}
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
	if (android.os.Build.VERSION.SDK_INT >= 33)
	    context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
	else
	    context.registerReceiver(receiver, filter);
    }
}
