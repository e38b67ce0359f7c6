// Small working replacement of the embedded analytics SDK's activity manager.
package com.evriza.capptain.android.sdk;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the current activity of the process (one manager per process) and tells its listeners of
 * each change, with the previous activity's name.
 */
public final class CapptainActivityManager {

    public interface Listener {
        void onCurrentActivityChanged(WeakReference<Activity> currentActivity, String previousActivityName);
    }

    private static CapptainActivityManager instance;

    private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);
    private String currentActivityName;
    // Listeners may remove themselves while they are told of a change.
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    private CapptainActivityManager() {
    }

    public static synchronized CapptainActivityManager getInstance() {
        if (instance == null)
            instance = new CapptainActivityManager();
        return instance;
    }

    /**
     * Sets the current activity (null when none is in the foreground) and tells the listeners.
     */
    public void setCurrentActivity(Activity activity, String name) {
        String previousName = currentActivityName;
        currentActivity = new WeakReference<Activity>(activity);
        currentActivityName = activity == null ? null : name;
        for (Listener listener : listeners)
            listener.onCurrentActivityChanged(currentActivity, previousName);
    }

    /**
     * The activity leaves the foreground: no activity is current anymore if it was.
     */
    public void removeCurrentActivity(Activity activity) {
        if (currentActivity.get() == activity)
            setCurrentActivity(null, null);
    }

    public WeakReference<Activity> getCurrentActivity() {
        return currentActivity;
    }

    public String getCurrentActivityName() {
        return currentActivityName;
    }

    public void addCurrentActivityListener(Listener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeCurrentActivityListener(Listener listener) {
        listeners.remove(listener);
    }
}
