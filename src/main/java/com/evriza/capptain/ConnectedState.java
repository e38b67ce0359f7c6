/*
 * Client state while the link is up. Events that end the link tear it down and then return the
 * base handling, settle in the disconnected state, or call connect again to reconnect. A ping
 * event sends an IQ ping to the client's JID and stays connected.
 */
package com.evriza.capptain;

final class ConnectedState extends CapptainClient.BaseState {
    ConnectedState(CapptainClient owner) {
        owner.super();
        this.owner = owner;
    }

    @Override
    public String toString() {
        return "Connected";
    }

    @Override
    public ClientState onConnectionClosed() {
        owner.closeConnection();

        owner.new CloseTask().execute(owner.parseRequest);

        owner.events.info("Closed");
        // After the close task starts, the base state's handling of the event decides the next
        // state.
        return super.onConnectionClosed();
    }

    @Override
    public ClientState onDisconnectNoNetwork() {
        owner.closeConnection();

        owner.events.info("Disconnected (no network)");

        owner.stopScheduledTasks();

        owner.new CloseTask().execute(owner.parseRequest);

        return owner.disconnectedState;
    }

    @Override
    public ClientState onConnectionLost() {
        owner.closeConnection();

        owner.events.warning("Lost");

        owner.stopScheduledTasks();

        // A lost link reconnects at once, without running a close task on the parse request first.
        return owner.connect();
    }

    @Override
    public ClientState onServerTimeout() {
        // A timeout tears down the transport rather than calling closeConnection, then closes the
        // parse request and reconnects.
        owner.disconnectTransport();

        owner.new CloseTask().execute(owner.parseRequest);

        owner.events.warning("Disconnected (server timeout)");

        owner.stopScheduledTasks();

        // Try to reconnect
        return owner.connect();
    }

    @Override
    public ClientState onPing() {
        IqRequest ping = new IqRequest();
        ping.setTo(owner.jid);
        ping.setId("ping");
        owner.sendPacket(ping);
        return this;
    }

    final private CapptainClient owner;
}
