// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** State of a binder; each event returns the next state (by default the same one). */
abstract class BinderState {
    BinderState onIntentRegistered() {
	return this;
    }

    BinderState onIntentUnregistered() {
	return this;
    }

    BinderState onChannelUnboundAndFlushed() {
	return this;
    }

    BinderState onChannelDetached() {
	return this;
    }

    BinderState onBinderKilled() {
	return this;
    }
}
