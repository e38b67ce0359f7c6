/*
 * Starting client state. On initialization it goes to the disconnected state and, when the network
 * is available, immediately requests a connection from there.
 */
package com.evriza.capptain;

final class UninitState extends CapptainClient.BaseState {
    UninitState(CapptainClient owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "Uninit";
    }

    @Override
    public ClientState onInitialized() {
        return owner.networkAvailable ? owner.disconnectedState.onConnectRequested() : owner.disconnectedState;
    }

    final private CapptainClient owner;
}
