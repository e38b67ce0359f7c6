// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** Something a sender state can be told of, named. */
public interface Event {
    String getName();
}
