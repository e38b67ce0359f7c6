// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Binder released by its service: nothing happens any more. */
final class ReleasedState extends BinderState {
}
