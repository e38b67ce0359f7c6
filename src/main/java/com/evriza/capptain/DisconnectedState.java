/*
 * Client state with no connection, in which a connect request starts a new attempt through the
 * client's connect method.
 */
package com.evriza.capptain;

final class DisconnectedState extends CapptainClient.BaseState {
    DisconnectedState(CapptainClient owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "Disconnected";
    }

    @Override
    public ClientState onConnectRequested() {
        return owner.connect();
    }

    final private CapptainClient owner;
}
