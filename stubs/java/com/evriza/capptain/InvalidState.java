// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/**
 * The channel was detached and the sender reconnects: the next intent or flush event goes on as
 * in the bound state.
 */
final class InvalidState extends BinderState {
    private final CapptainBinder binder;

    InvalidState(CapptainBinder binder) {
	this.binder = binder;
    }

    BinderState onIntentRegistered() {
	return binder.boundState.onIntentRegistered();
    }

    BinderState onIntentUnregistered() {
	return binder.boundState.onIntentUnregistered();
    }

    BinderState onChannelUnboundAndFlushed() {
	return binder.boundState.onChannelUnboundAndFlushed();
    }

    BinderState onBinderKilled() {
	return binder.releaseState();
    }
}
