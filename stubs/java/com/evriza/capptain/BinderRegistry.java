// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Keeps track of the binders of the service and of which ones are closed. */
public interface BinderRegistry {
    /** A binder is in use again: reopen it if it was closed. */
    void acquire(CapptainBinder binder);

    /** A binder's options changed: re-check what the binders want. */
    void refresh();

    void onBinderClosed(CapptainBinder binder);

    void onBinderReopened(CapptainBinder binder);
}
