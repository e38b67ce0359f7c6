// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import android.content.Context;

/** Schedules a binder's delayed tasks on the main handler of the service's context. */
final class Scheduler {
    Scheduler(Context context) {
    }

    /** Runs the task after delay ms; a pending run of the same task is replaced. */
    void schedule(DelayedTask task, long delay) {
	task.schedule(delay);
    }
}
