// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Runs 1 s after the last activity ended: the session is now idle. */
final class IdleTask extends DelayedTask {
    private final CapptainBinder binder;

    IdleTask(CapptainBinder binder) {
	this.binder = binder;
    }

    public void run() {
	if (binder.sessionId != null && binder.sessionIdle)
	    binder.logger.info("Session idle");
    }
}
