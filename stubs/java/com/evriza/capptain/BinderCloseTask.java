// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Tells the registry that a flushed binder is closed, unless it was bound again meanwhile. */
final class BinderCloseTask implements Runnable {
    private final CapptainBinder binder;

    BinderCloseTask(CapptainBinder binder) {
	this.binder = binder;
    }

    public void run() {
	if (binder.state == binder.flushedState && binder.binderRegistry != null)
	    binder.binderRegistry.onBinderClosed(binder);
    }
}
