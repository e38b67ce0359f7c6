/*
 * Client state named Invalid that handles no events itself, leaving all of them to the base state.
 */
package com.evriza.capptain;

final class InvalidClientState extends CapptainClient.BaseState {
    InvalidClientState(CapptainClient owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "Invalid";
    }

    final private CapptainClient owner;
}
