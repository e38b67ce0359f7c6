// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Binder just reopened in its registry, its sender not bound yet. */
final class UnboundState extends BinderState {
    private final CapptainBinder binder;

    UnboundState(CapptainBinder binder) {
	this.binder = binder;
    }

    BinderState onIntentRegistered() {
	binder.sender.bind();
	return binder.boundState;
    }

    BinderState onChannelDetached() {
	return binder.reconnect();
    }

    BinderState onBinderKilled() {
	return binder.releaseState();
    }
}
