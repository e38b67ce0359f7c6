// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Ends an idle session once the session timeout has passed. */
final class SessionEndTask extends DelayedTask {
    private final CapptainBinder binder;

    SessionEndTask(CapptainBinder binder) {
	this.binder = binder;
    }

    public void run() {
	if (binder.sessionId != null && binder.sessionIdle && binder.sender != null)
	    binder.endSessionNow();
    }
}
