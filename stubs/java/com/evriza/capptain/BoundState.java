// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Open binder: intents are bound, or the binder waits for its packets to be flushed. */
final class BoundState extends BinderState {
    private final CapptainBinder binder;

    BoundState(CapptainBinder binder) {
	this.binder = binder;
    }

    BinderState onIntentRegistered() {
	binder.sender.bind();
	return this;
    }

    BinderState onIntentUnregistered() {
	// the last intent is gone: flush, then close (unless persistent)
	if (binder.boundIntents.isEmpty() && !binder.persistent)
	    binder.sender.unbind();
	return this;
    }

    BinderState onChannelUnboundAndFlushed() {
	if (!binder.boundIntents.isEmpty())
	    return this;
	CapptainBinder.handler.post(binder.closeTask);
	return binder.flushedState;
    }

    BinderState onChannelDetached() {
	return binder.reconnect();
    }

    BinderState onBinderKilled() {
	return binder.releaseState();
    }
}
