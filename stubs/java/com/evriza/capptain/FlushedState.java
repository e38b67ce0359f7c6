// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Closed binder: no intent left and its packets flushed. Binding again reopens it. */
final class FlushedState extends BinderState {
    private final CapptainBinder binder;

    FlushedState(CapptainBinder binder) {
	this.binder = binder;
    }

    BinderState onIntentRegistered() {
	return binder.acquireState().onIntentRegistered();
    }

    BinderState onBinderKilled() {
	return binder.releaseState();
    }
}
