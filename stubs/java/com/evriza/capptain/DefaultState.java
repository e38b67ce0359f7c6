// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** A state that ignores every event (it stays as it is). */
abstract class DefaultState implements ClientState {
    public ClientState onInitialized() {
        return this;
    }

    public ClientState onConnectRequested() {
        return this;
    }

    public ClientState onConnected() {
        return this;
    }

    public ClientState onConnectionError(Exception e) {
        return this;
    }

    public ClientState onConnectionClosed() {
        return this;
    }

    public ClientState onDisconnectNoNetwork() {
        return this;
    }

    public ClientState onConnectionLost() {
        return this;
    }

    public ClientState onServerTimeout() {
        return this;
    }

    public ClientState onPing() {
        return this;
    }
}
