/*
 * Keeps one process-wide agent that pairs this app's id with the device id and saves the pair in
 * private preferences once registered. Construction reads the app id from manifest metadata and
 * asks the core agent for the device id asynchronously. When the id arrives, a saved identical
 * pair needs nothing, a pending registration is saved, and otherwise a listener is attached so the
 * next current activity can run the browser registration.
 */
package com.evriza.capptain.android.sdk.track;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import com.evriza.capptain.android.sdk.CapptainActivityManager;
import com.evriza.capptain.android.sdk.CapptainAgent;
import com.evriza.capptain.utils.CapptainUtils;

public class CapptainTrackAgent {
    private static CapptainTrackAgent instance;

    private final CapptainAgent agent;
    private final CapptainActivityManager.Listener activityListener = new TrackActivityListener(this);

    final CapptainActivityManager activityManager;
    final SharedPreferences preferences;
    final boolean browserTrackingEnabled;

    String appId;
    String deviceId;
    private boolean registrationPending;
    ComponentName trackedComponent;

    private CapptainTrackAgent(Context context) {
        agent = CapptainAgent.getInstance(context);
        preferences = context.getSharedPreferences("capptain.track", Context.MODE_PRIVATE);
        browserTrackingEnabled = CapptainUtils.getMetaData(context).getBoolean("capptain:track:browser:enabled", true);
        activityManager = CapptainActivityManager.getInstance();
        registerApp(CapptainUtils.getMetaData(context).getString("capptain:appId"));
    }

    /**
     * Lazily created and unsynchronized; passing the application context keeps the singleton from
     * holding an activity.
     */
    public static CapptainTrackAgent getInstance(Context context) {
        if (instance == null)
            instance = new CapptainTrackAgent(context.getApplicationContext());
        return instance;
    }

    public void setRegistered() {
        // Before the device id callback has run, or without an app id, saving is deferred;
        // registerApp's callback calls this again once deviceId is set.
        if (appId == null || deviceId == null)
            registrationPending = true;
        else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("deviceId", deviceId);
            editor.putString("appId", appId);
            editor.commit();
        }
        // Whether saved or deferred, the browser step is no longer wanted, so the listener is
        // detached.
        activityManager.removeCurrentActivityListener(activityListener);
    }

    final ComponentName getTrackedComponent() {
        return trackedComponent;
    }

    final void registerApp(String appId) {
        // Without a capptain:appId metadata entry, no device id is requested and no listener is
        // ever attached.
        if (appId == null)
            return;

        this.appId = appId;

        agent.getDeviceId(new CapptainAgent.Callback() {
            @Override
            public final void onResult(Object result) {
                String deviceId = (String) result;
                CapptainTrackAgent.this.deviceId = deviceId;
                // A setRegistered call that arrived before the device id is completed here by
                // saving the pair.
                if (registrationPending)
                    setRegistered();
                else if (deviceId.equals(preferences.getString("deviceId", null))
                        && CapptainTrackAgent.this.appId.equals(preferences.getString("appId", null)))
                    // Already registered for app
                    ;
                else {
                    // The pair is new or differs from the saved one, so the next current activity
                    // is used to open the registration page.
                    activityManager.addCurrentActivityListener(activityListener);
                }
            }
        });
    }
}
