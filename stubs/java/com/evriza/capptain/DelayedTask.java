// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

import android.os.Handler;

import com.evriza.capptain.android.service.AppContext;

/** A task run once on the service's handler after a delay; it can be cancelled until it runs. */
public abstract class DelayedTask implements Runnable {
    private boolean scheduled;

    private final Runnable fire = new Runnable() {
        public void run() {
            scheduled = false;
            DelayedTask.this.run();
        }
    };

    /** Runs the task after delayMillis; a pending run is replaced. */
    public final void schedule(long delayMillis) {
        Handler handler = AppContext.getHandler();
        handler.removeCallbacks(fire);
        scheduled = true;
        handler.postDelayed(fire, delayMillis);
    }

    /** True from schedule until the task runs or is cancelled. */
    public final boolean isScheduled() {
        return scheduled;
    }

    public final void cancel() {
        AppContext.getHandler().removeCallbacks(fire);
        scheduled = false;
    }
}
