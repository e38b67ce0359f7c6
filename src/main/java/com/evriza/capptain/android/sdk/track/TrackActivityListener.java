/*
 * Handles the first usable current-activity change after it is attached by opening a registration
 * URL in a browser, carrying the agent's app and device ids. An activity's own metadata can
 * override the agent-wide browser tracking flag. When the activity is gone or tracking is off for
 * it, the listener stays attached and tries again on the next activity change.
 */
package com.evriza.capptain.android.sdk.track;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainActivityManager;
import com.evriza.capptain.utils.CapptainUtils;

import java.lang.ref.WeakReference;

final class TrackActivityListener implements CapptainActivityManager.Listener {
    private CapptainTrackAgent agent;

    TrackActivityListener(CapptainTrackAgent agent) {
        this.agent = agent;
    }

    @Override
    public final void onCurrentActivityChanged(WeakReference<Activity> activityRef, String previousActivityName) {
        Activity activity = activityRef.get();
        // A collected activity is ignored and the listener remains attached.
        if (activity != null) {
            Bundle metaData = CapptainUtils.getActivityMetaData(activity);
            boolean trackEnabled = metaData.containsKey("capptain:track:browser:enabled")
                    ? metaData.getBoolean("capptain:track:browser:enabled")
                    : agent.browserTrackingEnabled;
            if (trackEnabled) {

                // Rechecks the saved pair, since setRegistered may have stored it after this
                // listener was attached.
                if (agent.deviceId.equals(agent.preferences.getString("deviceId", null))
                        && agent.appId.equals(agent.preferences.getString("appId", null)))
                    // Already registered for app
                    ;
                else {
                    StringBuilder url = new StringBuilder();
                    url.append("https://").append("api.tracking.example");
                    url.append("/track/1/register?");
                    // With appId "a1" and deviceId "d9", the URL ends in
                    // register?appid=a1&deviceid=d9.
                    url.append("appid=").append(agent.appId);
                    url.append("&deviceid=").append(agent.deviceId);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
                    // Without an app that opens web links, startActivity would throw
                    // ActivityNotFoundException: the registration is skipped, and the app's next
                    // launch tries again.
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                        // Records which component opened the browser; the agent exposes it through
                        // getTrackedComponent.
                        agent.trackedComponent = activity.getComponentName();
                    }
                }

                // Detach listener
                agent.activityManager.removeCurrentActivityListener(this);
            }
        }
    }
}
