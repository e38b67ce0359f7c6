package com.evriza.capptain;

final class InvalidState2 extends CapptainClient.BaseState {
    InvalidState2(CapptainClient owner) {
        owner.super();
        this.owner = owner;
    }

    /**
     * This state overrides only toString, so every event gets the BaseState behaviour.
     */
    @Override
    public String toString() {
        return "Invalid";
    }

    final private CapptainClient owner;
}
