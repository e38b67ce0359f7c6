/*
 * Keeps the reach agent in step with the foreground activity. When a different, live activity
 * comes to the front, it hides every notifier's overlay and in-app area views in that activity.
 * Otherwise, if a non-system content is being notified, that content is cancelled. The new
 * activity reference is then stored in the agent, and a content scan starts only if the agent is
 * idle.
 */
package com.evriza.capptain.android.sdk.reach;

import android.app.Activity;
import android.view.View;

import com.evriza.capptain.android.sdk.CapptainActivityManager;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

/**
 * The {@link CapptainActivityManager} listener to be notified to activity changes.
 */
final class ActivityChangeListener implements CapptainActivityManager.Listener {

	private CapptainReachAgent agent;

	ActivityChangeListener(CapptainReachAgent agent) {
		this.agent = agent;
	}

	/** {@inheritDoc} */
	@Override
	public final void onCurrentActivityChanged(WeakReference activityRef, String oldActivityLocalName) {
		Activity a = (Activity) activityRef.get();
		// The hide branch runs only for a non-null activity that differs from the recorded one; a
		// cleared reference, no recorded activity or the same activity falls through to the cancel
		// check.
		if (a != null && agent.currentActivity != null && !a.equals(agent.currentActivity.get())) {
			// Hide views (in-app area and overlay) of any notifiers
			for (Map.Entry<String, CapptainNotifier> entry : (Set<Map.Entry<String, CapptainNotifier>>) agent.notifiers
					.entrySet()) {
				String channel = entry.getKey();
				CapptainNotifier notifier = entry.getValue();
				// A null id means the notifier has no such view for this channel, and a view
				// absent from the activity's layout is skipped.
				Integer viewId = notifier.getOverlayViewId(channel);
				if (viewId != null) {
					View v = a.findViewById(viewId);
					if (v != null)
						v.setVisibility(View.GONE);
				}
				viewId = notifier.getInAppAreaId(channel);
				if (viewId != null) {
					View v = a.findViewById(viewId);
					if (v != null)
						v.setVisibility(View.GONE);
				}
			}
		} else if (agent.state == CapptainReachAgent.AgentState.NOTIFYING && !agent.notifiedContent.isSystemNotification()) {
			// Cancel a non-system content
			agent.cancelNotifiedContent();
		}

		// Set current activity
		agent.currentActivity = activityRef;
		// The current activity is stored before the idle check and the scan.
		if (agent.state == CapptainReachAgent.AgentState.IDLE)
			agent.scanContent();
	}
}
