// Small working replacement of the embedded analytics SDK's class of this name.
package com.evriza.capptain;

/** A state of the client's connection; each event returns the state that follows. */
interface ClientState {
    ClientState onInitialized();

    ClientState onConnectRequested();

    ClientState onConnected();

    ClientState onConnectionError(Exception e);

    ClientState onConnectionClosed();

    ClientState onDisconnectNoNetwork();

    ClientState onConnectionLost();

    ClientState onServerTimeout();

    ClientState onPing();
}
