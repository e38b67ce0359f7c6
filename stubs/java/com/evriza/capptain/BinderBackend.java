// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** What a package's message sender tells the binder it works for. */
public interface BinderBackend {
    /** The sender was unbound and every packet it held has been sent. */
    void onChannelUnboundAndFlushed();

    /** The sender cannot serve this package any more. */
    void onChannelInvalid();
}
